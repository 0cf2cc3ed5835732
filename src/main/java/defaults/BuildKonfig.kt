package defaults

// Stands in for the object a build-config generator would write.
object BuildKonfig {
    const val sdkVersion = "0.1.0"
}
