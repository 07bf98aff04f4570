/*
 * Tests Caching against files served by the Sites rule. Each case publishes a build number and
 * script on a branch, runs the update check and reads back the cached script and version file.
 */
package ovh.sad.bleh

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CachingTest {
    @get:Rule
    val sites = Sites()
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Runs the check and then reads the cached script in one step.
     */
    private fun update(): String? {
        Caching.checkBlehJsUpdate(Handler(Looper.getMainLooper()), context)
        return Caching.getBlehJs(context)
    }

    @Test
    fun stableReadsUwuAndDownloadsOnlyANewBuild() {
        sites.branch("uwu", "1", "one")
        assertEquals("one", update())
        // The version file joins build and branch with a dash; the default branch uwu is written
        // as "stable".
        assertEquals("1-stable", Caching.getCachedVersionFile(context).readText())
        // Same build with a new script: the cache keeps "one", so only the build number decides a
        // download.
        sites.branch("uwu", "1", "changed")
        assertEquals("one", update())
        sites.branch("uwu", "2", "two")
        assertEquals("two", update())
    }

    @Test
    fun customBranchReadsItsOwnAndAFailedDownloadKeepsTheCache() {
        // commit() writes at once, so the next check already reads the dev branch.
        context.getSharedPreferences("UserPreferences", Context.MODE_PRIVATE).edit().putString("blehBranch", "dev").commit()
        sites.branch("dev", "5", "five")
        assertEquals("five", update())
        // A null script deletes bleh.user.js, so fetching build 6 fails; the old script and
        // "5-dev" both stay.
        sites.branch("dev", "6", null)
        assertEquals("five", update())
        assertEquals("5-dev", Caching.getCachedVersionFile(context).readText())
    }
}
