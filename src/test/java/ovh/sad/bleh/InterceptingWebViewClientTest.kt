/*
 * Drives InterceptingWebViewClient directly with built requests. Tracker URLs get an empty
 * response and other hosts pass through as null. Last.fm pages are fetched from the Sites files
 * and get the cached script in a deferred script tag. Failures raise toasts, and after a POST the
 * script is evaluated when the next page starts.
 */
package ovh.sad.bleh

import android.content.Context
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.request

@RunWith(RobolectricTestRunner::class)
class InterceptingWebViewClientTest {
    @get:Rule
    val sites = Sites()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val client = InterceptingWebViewClient(context)
    private val webView = WebView(context)
    /**
     * A raw string: \d and $1 are characters that a regex replacement string treats specially, so
     * the assertions show the script text is inserted unchanged.
     */
    private val js = """bleh("\d$1")"""
    private val script = "<script defer>window.unsafeWindow = window;$js</script>"

    /**
     * Gives the intercepted response body as text, or null when the client lets the request pass.
     */
    private fun load(url: String, method: String = "GET") =
        client.shouldInterceptRequest(webView, request(url, method))?.data?.reader()?.readText()

    private fun cacheScript() = Caching.getCachedJsFile(context).writeText(js)

    private fun toast(): String {
        // The toast is shown through the main looper, so the looper is run before the latest toast
        // is read.
        shadowOf(Looper.getMainLooper()).idle()
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun blocksTrackersAndLetsOthersPass() {
        assertEquals("", load("https://www.googletagmanager.com/gtm.js"))
        assertNull(load("https://example.org/"))
    }

    @Test
    fun insertsTheScriptIntoPagesAndKeepsTheCookies() {
        cacheScript()
        sites.write("https://www.last.fm/index.html", "<html>a</html>")
        assertEquals("<html>a</html>$script", load("https://www.last.fm/"))
        // The 404 body "Not found" still gets the script, placed in front of the text here.
        assertEquals(script + "Not found", load("https://last.fm/missing"))
        // This context is more specific than the server's "/" handler, so it catches /login. It
        // echoes the Cookie header it received and sets a new cookie.
        sites.stub.server.createContext("/login") { exchange ->
            val body = exchange.requestHeaders.getFirst("Cookie").toByteArray()
            exchange.responseHeaders.add("Set-Cookie", "session=new")
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        CookieManager.getInstance().setCookie("https://www.last.fm/", "sid=old")
        // The echoed sid=old shows the WebView's cookie went out; the next assertion shows the
        // Set-Cookie was stored back.
        assertEquals(script + "sid=old", load("https://www.last.fm/login"))
        assertTrue(CookieManager.getInstance().getCookie("https://www.last.fm/").contains("session=new"))
    }

    @Test
    fun toastsWhenThePageCannotBeChanged() {
        // A length of -1 sends the 500 with no body.
        sites.stub.server.createContext("/broken") { it.sendResponseHeaders(500, -1); it.close() }
        assertNull(load("https://www.last.fm/broken"))
        assertTrue(toast().startsWith("Could not modify HTML. Status code: 500"))
        sites.write("https://www.last.fm/index.html", "<html></html>")
        // No script is cached in this test, so the page is left unchanged and the null-script
        // toast appears.
        assertNull(load("https://www.last.fm/"))
        assertEquals("Something is fucked! injectedJs returned NULL", toast())
    }

    @Test
    fun runsTheScriptOnThePageAfterAPost() {
        cacheScript()
        // The POST falls between two page starts, and the cached script with the unsafeWindow
        // prefix is evaluated on the second one.
        client.onPageStarted(webView, "https://www.last.fm/", null)
        load("https://www.last.fm/login", "POST")
        client.onPageStarted(webView, "https://www.last.fm/home", null)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("window.unsafeWindow = window;$js", shadowOf(webView).lastEvaluatedJavascript)
    }
}
