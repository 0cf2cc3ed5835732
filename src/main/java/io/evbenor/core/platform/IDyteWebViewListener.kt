package io.evbenor.core.platform

import kotlinx.serialization.json.JsonObject

/**
 * Receives what a plugin's page sends out.
 */
interface IDyteWebViewListener {
    fun onWebViewMessage(message: JsonObject) {}
    fun onFileRequest() {}
}
