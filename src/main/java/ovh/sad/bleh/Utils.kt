/*
 * Holds a blocking HTTP GET helper that returns the body, an error text and the status code
 * together in a FetchResult.
 */
package ovh.sad.bleh

import android.os.Handler
import android.webkit.CookieManager
import java.net.HttpURLConnection
import java.net.URL

object Utils {
    /**
     * GETs [url], trying up to [tries] times while no answer comes. With [withCookies] it stands in
     * for the WebView's own request: the WebView's cookies go with it and the ones set come back.
     */
    fun fetchHtml(handler: Handler, url: String, tries: Int = 1, withCookies: Boolean = false): FetchResult {
        var error: String? = null
        val cookieManager = if (withCookies) CookieManager.getInstance() else null
        // Only an exception leads to another try. Any HTTP answer, even 404 or 500, returns from
        // inside the loop, and with tries = 0 the result is FetchResult(null, null).
        repeat(tries) {
            try {
                val connection = URL(url).openConnection() as HttpURLConnection
                connection.connectTimeout = 10000
                connection.readTimeout = 10000
                cookieManager?.getCookie(url)?.let { connection.setRequestProperty("Cookie", it) }
                // Reading responseCode sends the request, so the Cookie header has to be set
                // before this line.
                val code = connection.responseCode
                // Cookies that are set come back to the CookieManager whatever the status; without
                // withCookies there is no manager and they are dropped.
                connection.headerFields.forEach { (name, values) ->
                    if (name.equals("Set-Cookie", true)) values.forEach { cookieManager?.setCookie(url, it) }
                }
                val ok = code in 200..299
                // For a 500 the body comes from errorStream and the result is (body, "HTTP 500",
                // 500); a null stream leaves html null.
                val html = (if (ok) connection.inputStream else connection.errorStream)?.bufferedReader()?.use { it.readText() }
                return FetchResult(html, if (ok) null else "HTTP $code", code)
            } catch (e: Exception) {
                // Only the last failure's text is kept.
                error = e.toString()
            }
        }
        return FetchResult(null, error)
    }
}
