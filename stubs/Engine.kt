// The part of the WebView engine that Robolectric's WebView leaves out: it loads nothing, so here the
// caller finds the app's WebView, waits until it is given its URL and asks its client for a request.
package stubs

import android.app.Activity
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.core.view.children
import org.robolectric.Shadows.shadowOf

fun loadedWebView(activity: Activity): WebView {
    fun find(view: View): WebView? = view as? WebView ?: (view as? ViewGroup)?.children?.firstNotNullOfOrNull(::find)
    val webView = find(activity.window.decorView)!!
    while (shadowOf(webView).lastLoadedUrl == null) {
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idle()
    }
    return webView
}

/**
 * Every request claims main frame, no redirect, no gesture and no headers, whatever a real WebView
 * would report.
 */
fun request(url: String, method: String = "GET") = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = false
    override fun getMethod() = method
    override fun getRequestHeaders() = emptyMap<String, String>()
}
