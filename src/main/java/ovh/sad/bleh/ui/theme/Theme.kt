/*
 * Wraps content in MaterialTheme with its default colours, type and shapes.
 */
package ovh.sad.bleh.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
fun BlehTheme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}
