// The app's start under Robolectric, its host here (`mvn test -Dtest=Start`): serves stubs/sites with
// the stand-in, starts MainActivity, waits until its WebView is given its URL, then plays the WebView
// engine's part once and prints the URL, the cached script version and the page that the app hands back.
package stubs

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ovh.sad.bleh.Caching
import ovh.sad.bleh.MainActivity
import java.io.File

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val server = SiteServer(File("stubs/sites"))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = loadedWebView(activity)
        val url = shadowOf(webView).lastLoadedUrl
        // Only the page itself goes through the client; a real WebView also sends each subresource
        // request through it.
        val page = webView.webViewClient.shouldInterceptRequest(webView, request(url))
        println("URL: $url\nScript version: ${Caching.getCachedVersionFile(activity).readText()}")
        println(page?.data?.reader()?.readText())
        server.stop()
    }
}
