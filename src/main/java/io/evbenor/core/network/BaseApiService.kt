package io.evbenor.core.network

import io.evbenor.core.controllers.EncodeDefaultsJsonConfig
import io.evbenor.core.controllers.JsonResponseLenientConfig
import kotlinx.serialization.json.Json

/**
 * Base of the REST services; holds the one Json configuration used for REST and socket payloads.
 */
open class BaseApiService {
    companion object {
        /**
         * Lenient, ignores unknown keys, writes defaults and leaves out null values.
         */
        val json: Json = Json {
            JsonResponseLenientConfig(this)
            EncodeDefaultsJsonConfig(this)
            ignoreUnknownKeys = true
            explicitNulls = false
        }
    }
}
