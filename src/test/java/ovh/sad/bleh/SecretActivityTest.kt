/*
 * Checks the branch picker in SecretActivity through its Compose nodes. The second selectable
 * option asks for a custom branch name, which is validated before it goes to UserPreferences under
 * blehBranch. The first option removes that key, and a successful Set closes the activity.
 */
package ovh.sad.bleh

import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SecretActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * This is the same preferences file and key that CachingTest uses to choose the branch Caching
     * reads.
     */
    private val prefs = ApplicationProvider.getApplicationContext<Context>()
        .getSharedPreferences("UserPreferences", Context.MODE_PRIVATE)

    /**
     * Clicks Set and, when a message is given, expects that text on screen.
     */
    private fun set(message: String? = null) {
        compose.onNodeWithText("Set").performClick()
        message?.let { compose.onNodeWithText(it).assertExists() }
    }

    @Test
    fun customBranchIsCheckedThenSaved() {
        val scenario = ActivityScenario.launch(SecretActivity::class.java)
        // The second selectable node is the custom-branch option.
        compose.onAllNodes(isSelectable())[1].performClick()
        set("Custom branch cannot be empty!")
        // feature/x is refused and nothing is saved, while dev_2 below is accepted.
        compose.onNode(hasSetTextAction()).performTextInput("feature/x")
        set("Custom branch is incorrect!")
        assertFalse(prefs.contains("blehBranch"))
        compose.onNode(hasSetTextAction()).performTextReplacement("dev_2")
        set()
        assertEquals("dev_2", prefs.getString("blehBranch", null))
        // A successful Set finishes the activity.
        scenario.onActivity { assertTrue(it.isFinishing) }
    }

    @Test
    fun latestStableRemovesTheBranch() {
        prefs.edit().putString("blehBranch", "dev").commit()
        ActivityScenario.launch(SecretActivity::class.java)
        // The first option is latest stable, and choosing it deletes blehBranch rather than
        // writing a name.
        compose.onAllNodes(isSelectable())[0].performClick()
        set()
        assertFalse(prefs.contains("blehBranch"))
    }
}
