/*
 * Makes a Json builder lenient, so unquoted keys and strings still parse.
 */
package io.evbenor.core.controllers

import kotlinx.serialization.json.JsonBuilder

internal object JsonResponseLenientConfigCopy : (JsonBuilder) -> Unit {
    override fun invoke(builder: JsonBuilder) {
        builder.isLenient = true
    }
}
