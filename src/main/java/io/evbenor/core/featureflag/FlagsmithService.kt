/*
 * Sends a user's identifier and attributes to a remote flag service, with the attributes as
 * traits. It keeps the returned flags in memory, keyed by feature name, and getConfigValue answers
 * from that map without a network call. The serializable classes at the end mirror the request and
 * response JSON of the endpoint. initializeWithUserContext replaces the whole map in one volatile
 * write, so a reader sees either the old set or the new one.
 */
package io.evbenor.core.featureflag

import io.evbenor.core.network.BaseApiService
import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Feature flags from a remote flag service's identities endpoint. The service URL comes from the
 * system property [URL_PROPERTY] when set, else the public service host. [client] must encode
 * JSON bodies; a non-2xx answer throws from initializeWithUserContext.
 */
internal class FlagsmithService(
    private val environmentKey: String,
    private val client: HttpClient,
) : FeatureFlagService {

    /**
     * Read once at construction; trimming a trailing slash keeps "/identities/" from being
     * appended after a second slash.
     */
    private val serviceUrl: String = (System.getProperty(URL_PROPERTY) ?: DEFAULT_URL).trimEnd('/')

    /**
     * Flags of the identified user by feature name; empty until initializeWithUserContext returns.
     */
    @Volatile
    private var flags: Map<String, FlagState> = emptyMap()

    override suspend fun initializeWithUserContext(identifier: String, attributes: Map<String, Any>) {
        val response = client.post("$serviceUrl/identities/") {
            header(ENVIRONMENT_KEY_HEADER, environmentKey)
            contentType(ContentType.Application.Json)
            setBody(
                IdentityRequest(
                    identifier = identifier,
                    traits = attributes.map { (key, value) -> Trait(key, value.toTraitValue()) },
                ),
            )
        }
        val identity = BaseApiService.json.decodeFromString<IdentityResponse>(response.bodyAsText())
        // A response without flags defaults to an empty list and clears every earlier flag; when
        // two flags share a feature name, the last one wins.
        flags = identity.flags.associateBy { it.feature.name }
    }

    override suspend fun getConfigValue(key: String): String {
        return when (val value = flags[key]?.featureStateValue) {
            // A string primitive gives its content without quotes, e.g. "on", while an object or
            // array comes back as its JSON text, e.g. {"a":1}.
            null, JsonNull -> ""
            is JsonPrimitive -> value.contentOrNull ?: ""
            else -> value.toString()
        }
    }

    /**
     * Booleans and numbers keep their JSON type; any other value is sent as its toString text.
     */
    private fun Any.toTraitValue(): JsonPrimitive = when (this) {
        is Boolean -> JsonPrimitive(this)
        is Number -> JsonPrimitive(this)
        else -> JsonPrimitive(toString())
    }

    companion object {
        const val URL_PROPERTY = "evbenor.featureflags.url"
        private const val DEFAULT_URL = "https://edge.api.flagsmith.com/api/v1"
        private const val ENVIRONMENT_KEY_HEADER = "X-Environment-Key"
    }
}

@Serializable
internal data class IdentityRequest(
    val identifier: String,
    val traits: List<Trait>,
)

@Serializable
internal data class Trait(
    @SerialName("trait_key") val traitKey: String,
    @SerialName("trait_value") val traitValue: JsonPrimitive,
)

@Serializable
internal data class IdentityResponse(
    val flags: List<FlagState> = emptyList(),
)

@Serializable
internal data class FlagState(
    val feature: Feature,
    @SerialName("feature_state_value") val featureStateValue: JsonElement? = null,
)

@Serializable
internal data class Feature(
    val name: String,
)
