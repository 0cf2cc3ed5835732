// Stand-in for the device platform (camera, microphone, permissions, WebRTC/SFU, video rendering,
// web views) that the library's caller hands to Controller; it is a stand-in, not the real platform.
package io.evbenor.core.stubs.platform

import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import io.evbenor.core.platform.DytePluginFile
import io.evbenor.core.platform.IDyteWebView
import io.evbenor.core.platform.IDyteWebViewListener
import kotlinx.serialization.json.JsonObject
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * A plugin web view: a real WebView (under Robolectric) created on the main looper, plus a record of
 * what the library sent it. [sendMessageFromPlugin] and [requestFile] act as the plugin page would.
 */
class WebViewStandIn : IDyteWebView {
    override val webView: WebView = onMainThread { WebView(RuntimeEnvironment.getApplication()) }

    /** Events submitted to the plugin page, in order. */
    val events = CopyOnWriteArrayList<JsonObject>()
    val uploadedFiles = CopyOnWriteArrayList<DytePluginFile>()

    @Volatile
    var loadedUrl: String? = null
        private set

    @Volatile
    var currentListener: IDyteWebViewListener? = null
        private set

    override fun initializeWebView() {
        postToMain { webView.settings.javaScriptEnabled = true }
    }

    override fun setListener(listener: IDyteWebViewListener) {
        currentListener = listener
    }

    override fun removeListener() {
        currentListener = null
    }

    override fun loadURL(url: String) {
        loadedUrl = url
        postToMain { webView.loadUrl(url) }
    }

    override fun submitEvent(event: JsonObject) {
        events.add(event)
        postToMain { webView.evaluateJavascript("window.postMessage($event, '*')", null) }
    }

    override fun uploadFile(file: DytePluginFile) {
        uploadedFiles.add(file)
    }

    /** The plugin page posts [message] to the library. */
    fun sendMessageFromPlugin(message: JsonObject) {
        currentListener?.onWebViewMessage(message)
    }

    /** The plugin page asks the user for a file. */
    fun requestFile() {
        currentListener?.onFileRequest()
    }

    private companion object {
        fun postToMain(action: () -> Unit) {
            if (Looper.getMainLooper().isCurrentThread) action() else Handler(Looper.getMainLooper()).post { action() }
        }

        /** Runs [block] on the main looper thread and waits for its result. */
        fun <T> onMainThread(block: () -> T): T {
            if (Looper.getMainLooper().isCurrentThread) return block()
            val done = CountDownLatch(1)
            var result: Result<T>? = null
            Handler(Looper.getMainLooper()).post {
                result = runCatching(block)
                done.countDown()
            }
            check(done.await(10, TimeUnit.SECONDS)) { "main looper did not run the web view task" }
            return result!!.getOrThrow()
        }
    }
}
