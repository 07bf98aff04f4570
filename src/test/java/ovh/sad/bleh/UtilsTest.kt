/*
 * Checks that Utils.fetchHtml, called with a main-looper Handler, returns a result with no HTML
 * and a non-null error.
 */
package ovh.sad.bleh

import android.os.Handler
import android.os.Looper
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Robolectric supplies the Android framework, so Looper.getMainLooper() and Handler work in a
 * plain JVM test.
 */
@RunWith(RobolectricTestRunner::class)
class UtilsTest {
    @Test
    fun endsWithAnErrorWhenNothingAnswers() {
        val result = Utils.fetchHtml(Handler(Looper.getMainLooper()), "https://www.last.fm/", 3, true)
        assertNull(result.html)
        assertNotNull(result.error)
    }
}
