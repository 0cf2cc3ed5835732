/*
 * Makes a Json builder lenient, accepting unquoted keys and string values.
 */
package io.evbenor.core.controllers

import kotlinx.serialization.json.JsonBuilder

internal object JsonResponseLenientConfig : (JsonBuilder) -> Unit {
    override fun invoke(builder: JsonBuilder) {
        builder.isLenient = true
    }
}
