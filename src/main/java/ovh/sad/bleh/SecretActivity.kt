/*
 * Lets the user pick between the latest stable branch and a custom branch name, stored under
 * "blehBranch" in the private "UserPreferences" shared preferences, where a missing key means
 * stable. SecretActivity shows SecretScreen inside BlehTheme. The saved value sets the first
 * selection, a custom name must pass isValidBranch, and the preference is then written or removed.
 * If the stored value changed, Caching.checkBlehJsUpdate starts on an IO coroutine and the
 * activity finishes without waiting for it.
 */
package ovh.sad.bleh

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import ovh.sad.bleh.ui.theme.BlehTheme

@Composable
fun SecretScreen(activity: SecretActivity) {
    val sharedPreferences = activity.getSharedPreferences("UserPreferences", Context.MODE_PRIVATE)
    val branchFromPreferences = sharedPreferences.getString("blehBranch", null)
    // Any stored string, even one the user later edits, starts on "custom"; only an absent key
    // starts on "stable".
    var selectedOption by remember { mutableStateOf(if (branchFromPreferences == null) "stable" else "custom") }
    // Remembered here rather than inside the text field's if block, so typed text survives
    // switching to stable and back.
    var customBranch = remember { mutableStateOf(branchFromPreferences ?: "") }
    var error by remember { mutableStateOf("") }

    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("Select branch", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleMedium)
            RadioButtonRow("Latest stable", MaterialTheme.colorScheme.secondary, "stable", selectedOption) { selectedOption = it }
            RadioButtonRow("Custom branch", MaterialTheme.colorScheme.secondary, "custom", selectedOption) { selectedOption = it }

            if (selectedOption == "custom") {
                OutlinedTextField(
                    value = customBranch.value,
                    onValueChange = { customBranch.value = it },
                    label = { Text("Custom branch") },
                    keyboardOptions = KeyboardOptions.Default.copy(keyboardType = KeyboardType.Text),
                    singleLine = true
                )
            }

            // The handler is remembered with only preferences and activity as keys, yet it reads
            // selection and text through their state holders, so it sees current values.
            Button(onClick = remember(sharedPreferences, activity) { {
                // The blank check runs first so empty or whitespace-only input gets its own
                // message; choosing stable skips both checks.
                if (selectedOption == "custom" && customBranch.value.isBlank()) {
                    error = "Custom branch cannot be empty!"
                } else if(selectedOption == "custom" && !isValidBranch(customBranch.value)) {
                    error = "Custom branch is incorrect!"
                } else {
                    error = ""
                    // The "" prefix makes a non-null String, and an absent key reads as "".
                    val old = "" + sharedPreferences.getString("blehBranch", "")
                    val updateEditor = sharedPreferences.edit()
                    if (selectedOption == "custom") {
                        updateEditor.putString("blehBranch", customBranch.value)
                    } else if (old.isNotEmpty()) {
                        updateEditor.remove("blehBranch")
                    }
                    // commit writes synchronously, so the re-read below already sees the new
                    // value.
                    updateEditor.commit()
                    // Branch changed: fetch the script for the new branch in the background
                    if (old != sharedPreferences.getString("blehBranch", "")) {
                        // The update gets a Handler bound to the main looper.
                        CoroutineScope(Dispatchers.IO).launch {
                            Caching.checkBlehJsUpdate(Handler(Looper.getMainLooper()), activity)
                        }
                    }
                    activity.finish()
                }
            } }) {
                Text("Set")
            }

            // Shown only after a failed Set; a successful Set clears it before finishing.
            if (error.isNotEmpty()) {
                Text(error, color = MaterialTheme.colorScheme.error)
            }
        }
    }
}


@Composable
fun RadioButtonRow(text: String, color: Color, value: String, selected: String, onSelected: (String) -> Unit) {
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        RadioButton(
            selected = selected == value,
            onClick = remember(onSelected, value) { { onSelected(value) } }
        )
        Text(text, color = color)
    }
}

fun isValidBranch(branch: String): Boolean {
    // One or more ASCII letters, digits, underscores or hyphens; "feature/x" and "v1.2" fail. The
    // regex is built again on each call.
    val regex = "^[a-zA-Z0-9_-]+$".toRegex()
    return branch.matches(regex)
}

class SecretActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            BlehTheme {
                // The activity is passed so the screen can read its preferences and finish it
                // after saving.
                SecretScreen(this)
            }
        }
    }
}
