/*
 * Represents one meeting plugin and the single WebView that shows it. The active flag changes only
 * through enableLocal and disableLocal; activate and deactivate just ask the plugins controller.
 * The view is built lazily by pluginView, loads the URL recorded by enableLocal, and sends its
 * messages and file requests back to the controller; disableLocal drops it.
 */
package io.evbenor.core.feat

import android.webkit.WebView
import io.evbenor.core.ThreadSafeMap
import io.evbenor.core.controllers.IControllerContainer
import io.evbenor.core.network.models.PluginConfigResponse
import io.evbenor.core.platform.DytePluginFile
import io.evbenor.core.platform.IDyteWebView
import io.evbenor.core.platform.IDyteWebViewListener
import kotlinx.serialization.json.JsonObject

class DytePlugin internal constructor(
    /**
     * Dyte identifier for the plugin.
     */
    val id: String,
    /**
     * Display name for the plugin.
     */
    val name: String,
    /**
     * Description for the plugin.
     */
    val description: String,
    /**
     * URL for the plugin's `icon`.
     */
    val picture: String,
    /**
     * Whether or not the plugin is private.
     */
    val isPrivate: Boolean,
    val staggered: Boolean,
    /**
     * `baseURL` for the plugin.
     */
    val baseURL: String,
    private val controller: IControllerContainer
) {
    /**
     * The identifier of the user who has enabled the plugin.
     */
    private var enabledBy: String? = null

    private var config: PluginConfigResponse? = null
    private var authToken: String? = null
    private var urlToLoad: String? = null
    /**
     * Only the "default" key is used here, so this holds at most one view.
     */
    private val webViews: ThreadSafeMap<String, IDyteWebView> = ThreadSafeMap()

    /**
     * If the plugin is active or not.
     */
    val isActive: Boolean
        get() {
            return this._isActive
        }
    private var _isActive: Boolean = false

    internal fun submitEvent(payload: JsonObject) {
        // Does nothing until pluginView has created the view.
        webViews.get(KEY_DEFAULT_WEBVIEW)?.submitEvent(payload)
    }

    /**
     * Activates the plugin.
     *
     * [callBack] is invoked when the operation has completed.
     */
    fun activate(callBack: () -> Unit) {
        // The callback runs right after the controller call returns, and also when already active;
        // isActive itself is not changed here.
        if (!this.isActive) {
            this.controller.pluginsController.activatePlugin(this)
            callBack()
        } else {
            callBack()
        }
    }

    /**
     * Deactivates the plugin.
     *
     * [callBack] is invoked when the operation has completed.
     */
    fun deactivate(callBack: () -> Unit) {
        if (this.isActive) {
            this.controller.pluginsController.deactivatePlugin(this)
            callBack()
        } else {
            callBack()
        }
    }

    /**
     * One listener shared by every view this plugin creates; messages are tagged with the plugin
     * id, while file requests pass the plugin itself.
     */
    private val webViewListener = object : IDyteWebViewListener {
        override fun onWebViewMessage(message: JsonObject) {
            this@DytePlugin.controller.pluginsController.onPluginWebViewMessage(
                this@DytePlugin.id,
                message
            )
        }

        override fun onFileRequest() {
            this@DytePlugin.controller.pluginsController.onPluginFileRequest(
                this@DytePlugin
            )
        }
    }

    /**
     * Return a WebView for this plugin.
     */
    val pluginView: WebView
        get() {
            // Creates, initializes and stores the view on first access; later reads return the
            // stored one until disableLocal removes it.
            return this.webViews.getOrElse(KEY_DEFAULT_WEBVIEW) {
                val webView = this.controller.platformUtilsProvider.createWebView()
                webView.initializeWebView()
                webView.setListener(this.webViewListener)
                // The URL is loaded only at creation; if enableLocal has not run yet, the view
                // starts empty and is not reloaded here.
                this.urlToLoad?.let {
                    webView.loadURL(it)
                }
                this.webViews[KEY_DEFAULT_WEBVIEW] = webView
                this.webViews.getValue(KEY_DEFAULT_WEBVIEW)
            }.webView
        }

    private fun removePluginView() {
        this.webViews.remove(KEY_DEFAULT_WEBVIEW)
    }

    fun uploadFile(file: DytePluginFile) {
        webViews.get(KEY_DEFAULT_WEBVIEW)?.uploadFile(file)
    }

    /**
     * Repeat calls while active are ignored, so the first token, URL and enabler are kept until
     * disableLocal.
     */
    internal fun enableLocal(authToken: String, url: String, enabledBy: String) {
        if (!this._isActive) {
            this.authToken = authToken
            this.enabledBy = enabledBy
            this.urlToLoad = url
            this._isActive = true
        }
    }

    internal fun disableLocal() {
        if (this._isActive) {
            // After removal, the next pluginView access builds a new view with whatever URL is
            // then recorded.
            this.webViews.get(KEY_DEFAULT_WEBVIEW)?.removeListener()
            removePluginView()
            this._isActive = false
        }
    }

    companion object {
        private const val KEY_DEFAULT_WEBVIEW = "default"
    }
}
