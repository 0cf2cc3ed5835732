package io.evbenor.core.platform

import android.webkit.WebView
import kotlinx.serialization.json.JsonObject

/**
 * A plugin's web view. Messages from the page go to the listener set with [setListener].
 */
interface IDyteWebView {
    val webView: WebView

    fun initializeWebView()
    fun loadURL(url: String)

    /**
     * Delivers an event to the page.
     */
    fun submitEvent(event: JsonObject)
    fun uploadFile(file: DytePluginFile)
    fun setListener(listener: IDyteWebViewListener)
    fun removeListener()
}
