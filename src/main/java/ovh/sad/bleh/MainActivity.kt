/*
 * Shows the site WebView full-screen in a Compose scaffold and watches raw touches on it, opening
 * SecretActivity after 30 rapid taps. Each ACTION_DOWN is timed against the previous one. The
 * counters are locals captured by the filter lambda, so they persist across events for this
 * onCreate but start over when the activity is recreated. The filter never consumes events, so
 * taps still reach the page.
 */
package ovh.sad.bleh

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.MotionEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInteropFilter
import ovh.sad.bleh.ui.theme.BlehTheme

class MainActivity : ComponentActivity() {
    @OptIn(ExperimentalComposeUiApi::class)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // lastTapTime starts at 0, so the first tap always begins a new run.
        var tapCount = 0
        var lastTapTime = 0L
        val multiTapThresholdMs = 200L
        val requiredTaps = 30
        setContent {
            BlehTheme {
                Scaffold(modifier = Modifier.fillMaxSize()) { innerPadding ->
                    LastFmWebView(Modifier.padding(innerPadding).pointerInteropFilter { event ->
                        if (event.action == MotionEvent.ACTION_DOWN) {
                            val currentTime =
                                System.currentTimeMillis()
                            // A gap under 200 ms extends the run, otherwise it restarts at 1. For
                            // example, downs at 0, 150 and 400 ms give counts 1, 2, then 1.
                            tapCount = if (currentTime - lastTapTime < multiTapThresholdMs) {
                                // Continuing tap sequence
                                tapCount + 1
                            } else {
                                // New tap sequence
                                1
                            }

                            lastTapTime = currentTime
                            Log.d("Secret", "Tap #$tapCount")
                            // open Secret activity after 30 rapid taps
                            if (tapCount >= requiredTaps) {
                                startActivity(
                                    Intent(
                                        this,
                                        SecretActivity::class.java
                                    )
                                )
                                // Reset so that another full run of 30 taps is needed to open it
                                // again.
                                tapCount = 0
                            }
                        }
                        // Returning false leaves the event unconsumed, so the WebView still
                        // scrolls and clicks normally.
                        false
                    }
                    )
                }
            }
        }
    }
}
