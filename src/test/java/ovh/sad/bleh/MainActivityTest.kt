/*
 * Starts MainActivity under Robolectric. One case checks that launch caches the branch's script
 * before the WebView is given last.fm. The other checks that thirty quick taps on the window open
 * SecretActivity.
 */
package ovh.sad.bleh

import android.os.Looper
import android.view.MotionEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.loadedWebView

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val sites = Sites()

    @Test
    fun startBringsTheScriptThenLoadsTheSite() {
        sites.branch("uwu", "3", "bleh()")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Returns once the background check has posted loadUrl, so the cache is filled by then.
        val webView = loadedWebView(activity)
        assertEquals("bleh()", Caching.getBlehJs(activity))
        assertEquals("https://www.last.fm/", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.webViewClient is InterceptingWebViewClient && webView.settings.javaScriptEnabled)
    }

    @Test
    fun thirtyQuickTapsOpenTheSecretMenu() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        fun tap(times: Int) = repeat(times) {
            for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
                // Each tap is a down and an up sent to the decor view at one point.
                activity.window.decorView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 100f, 100f, 0))
            }
        }
        // The 250 ms pause must break the run: 29 and 29 more start nothing, and one further tap
        // makes 30.
        tap(29)
        Thread.sleep(250)
        tap(29)
        // nextStartedActivity takes the intent off Robolectric's list, so the later check sees
        // only what the last tap started.
        assertNull(shadowOf(activity).nextStartedActivity)
        tap(1)
        assertEquals(SecretActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }
}
