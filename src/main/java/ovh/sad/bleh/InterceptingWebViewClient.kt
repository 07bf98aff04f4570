/*
 * WebView client that blocks ad and tracking hosts and injects the cached user script into pages
 * from last.fm. shouldInterceptRequest runs for every resource. Blocked hosts get an empty
 * response, and main-frame GETs to the site are refetched and returned with the script added after
 * the closing html tag. Main-frame POSTs only set a flag, which onPageStarted consumes by
 * evaluating the script in the loaded page, because POST responses are not refetched. Toasts and
 * evaluateJavascript are posted to the main looper, because interception runs on a background
 * thread.
 */
package ovh.sad.bleh

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import java.io.ByteArrayInputStream
import java.nio.charset.StandardCharsets

open class InterceptingWebViewClient(private val context: Context) : WebViewClient() {
    /**
     * Open so that subclasses can send log output elsewhere.
     */
    open fun log(message: String) {
        Log.d("IWVC", message)
    }
    /**
     * Each entry is matched as a case-insensitive substring of the request host.
     */
    private val blockedDomains = arrayOf(
        "demdex.net",
        "ssa.last.fm",
        "googletagmanager.com",
        "everestjs.net",
        "newrelic.com",
        "at.cbsi.com",
        "tiqcdn.com",
        "siteintercept.qualtrics.com",
        "secure-us.imrworldwide.com",
        "scorecardresearch.com",
        "cookielaw.org",
        "cdn.privacy.paramount.com",
        "twochihuahuas.com",
        "doubleclick.net",
        "liadm.com",
        "amazon-adsystem.com",
        "confiant-integrations.net",
        "criteo.com",
        "adsrvr.org",
        "contextual.media.net",
        "adsafeprotected.com",
        "merequartz.com",
        "googlesyndication.com",
        "strangeclocks.com"
    )
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Set by a main-frame POST to the site and cleared in onPageStarted once the script is
     * scheduled, so it links a request callback to the following page start.
     */
    private var interceptNextPost = false
    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        if (interceptNextPost) {
            val injectedJs = Caching.getBlehJs(context)
            // With no cached script the flag stays set, so the next page start tries again.
            if (injectedJs == null) {
                mainHandler.post {
                    Toast.makeText(context, "Something is fucked! injectedJs returned NULL", Toast.LENGTH_SHORT).show()
                }
                super.onPageStarted(view, url, favicon)
                return
            }

            mainHandler.post {
                Toast.makeText(context, "This page load may be slow.", Toast.LENGTH_SHORT).show()
                // Assigning unsafeWindow first lets the script's references to it resolve to the
                // page's own window.
                view?.evaluateJavascript("window.unsafeWindow = window;$injectedJs") {}
            }

            interceptNextPost = false
        }
        super.onPageStarted(view, url, favicon)
    }
    override fun shouldInterceptRequest(
        view: WebView?,
        request: WebResourceRequest?
    ): WebResourceResponse? {
        if(request == null){
            return null;
        }
        var url = request.url.toString()
        try {
            val host = request.url.host ?: "no host wtf"
            // For example, "stats.g.doubleclick.net" contains "doubleclick.net" and is blocked, as
            // is any other host whose name merely contains an entry.
            val matchingDomain = blockedDomains.firstOrNull { host.contains(it, ignoreCase = true) }

            if (matchingDomain != null) {
                log("Blocked $host.")
                // An empty body answers the request without touching the network, whatever the
                // resource type.
                return WebResourceResponse("application/javascript", "UTF-8", ByteArrayInputStream.nullInputStream())
            }

            log("Letting past: $host")

            if (request.method == "POST" && request.isForMainFrame) {
                if (request.url.host == "www.last.fm" || request.url.host == "last.fm") {
                    interceptNextPost = true
                }
            }

            if (request.method == "GET" && request.isForMainFrame) {
                if(request.url.host == "www.last.fm" || request.url.host == "last.fm") {
                    log("Intercepting mainframe..")
                    // The page is fetched here so that its HTML can be edited before the WebView
                    // receives it.
                    val origHtml = Utils.fetchHtml(mainHandler, url, 3, true)

                    // 404 pages are also injected, so the script runs on the site's error pages
                    // too. Any other status, or a null body, shows a toast and falls through to
                    // normal loading.
                    if((origHtml.statusCode == 200 || origHtml.statusCode == 404) && origHtml.html != null){
                        val injectedJs = Caching.getBlehJs(context)
                        if (injectedJs == null) {
                            mainHandler.post {
                                Toast.makeText(context, "Something is fucked! injectedJs returned NULL", Toast.LENGTH_SHORT).show()
                            }
                            return super.shouldInterceptRequest(view, request)
                        }

                        val injectedScript = "<script defer>window.unsafeWindow = window;$injectedJs</script>"

                        var injectedHtml = injectedScript
                        try {
                            // "$0" in the replacement writes back the matched closing tag, and
                            // escapeReplacement keeps any $ or \ in the script literal. So
                            // "</HTML>" becomes "</HTML><script defer>…</script>".
                            val htmlRegex = "(?i)</html[^>]*>".toRegex()
                            injectedHtml = if (htmlRegex.containsMatchIn(origHtml.html)) {
                                origHtml.html.replaceFirst(htmlRegex, "$0" + Regex.escapeReplacement(injectedScript))
                            } else {
                                // Without a closing html tag, the script goes before the whole
                                // document.
                                injectedHtml + origHtml.html
                            }
                        } catch (e: Exception) {
                            // injectedHtml still holds only the script here, so a regex failure
                            // also ends in the prepend form.
                            injectedHtml += origHtml.html
                        }
                        val data = injectedHtml.toByteArray(StandardCharsets.UTF_8)
                        // Only the MIME type, encoding and body are set, so status and headers of
                        // the fetched page are not passed on.
                        return WebResourceResponse(
                            "text/html",
                            "UTF-8",
                            ByteArrayInputStream(data)
                        )

                    } else {
                        mainHandler.post {
                            Toast.makeText(context, "Could not modify HTML. Status code: ${origHtml.statusCode}, error: ${origHtml.error}", Toast.LENGTH_LONG).show()
                        }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Returning the base result, which is null by default, lets the WebView load the request
        // itself.
        return super.shouldInterceptRequest(view, request)
    }
}
