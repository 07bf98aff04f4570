/*
 * Shows last.fm in a full-size WebView that runs JavaScript and sends its requests through
 * InterceptingWebViewClient. The site is loaded only after a background check of the cached script
 * has finished.
 */
package ovh.sad.bleh

import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Composable
fun LastFmWebView(modifier: Modifier = Modifier) {
    AndroidView(modifier = modifier.fillMaxSize(), factory = { context ->
        WebView(context).apply {
            settings.javaScriptEnabled = true
            webViewClient = InterceptingWebViewClient(context)
            // The page needs the script: bring the cache up to date before loading it
            val handler = Handler(Looper.getMainLooper())
            CoroutineScope(Dispatchers.IO).launch {
                Caching.checkBlehJsUpdate(handler, context)
                // loadUrl must run on the main thread, so the IO coroutine posts it through the
                // main-looper handler.
                handler.post { loadUrl("https://www.last.fm/") }
            }
        }
    })
}
