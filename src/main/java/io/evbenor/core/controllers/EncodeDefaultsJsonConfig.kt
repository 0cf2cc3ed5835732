/*
 * Turns on encoding of default property values in a Json builder.
 */
package io.evbenor.core.controllers

import kotlinx.serialization.json.JsonBuilder

internal object EncodeDefaultsJsonConfig : (JsonBuilder) -> Unit {
    override fun invoke(builder: JsonBuilder) {
        builder.encodeDefaults = true
    }
}
