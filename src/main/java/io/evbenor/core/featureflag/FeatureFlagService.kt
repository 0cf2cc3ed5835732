package io.evbenor.core.featureflag

/**
 * Remote feature flags for one user. initializeWithUserContext must finish before getConfigValue
 * is read.
 */
internal interface FeatureFlagService {
    /**
     * Identifies the user with the given attributes and loads the flags that apply to them.
     */
    suspend fun initializeWithUserContext(identifier: String, attributes: Map<String, Any>)

    /**
     * The value of the flag named [key], or "" when the flag is unknown or has no value.
     */
    suspend fun getConfigValue(key: String): String
}
