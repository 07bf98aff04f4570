/*
 * Keeps a downloaded user script and its version tag in the app cache directory, and refreshes
 * them from a remote build manifest for the branch stored in shared preferences. checkBlehJsUpdate
 * reads the branch and fetches the manifest's build string, and it downloads the script only when
 * the resulting tag differs from the stored one. getBlehJs then serves the cached text to callers.
 * All logging goes through one replaceable function held in the companion object.
 */
package ovh.sad.bleh

import android.content.Context
import android.os.Handler
import android.util.Log
import java.io.File

class Caching {


    companion object {
        var defaultLogger: (String) -> Unit = { message ->
            Log.d("Caching", message)
        }
        /**
         * This captures defaultLogger's value when the companion object is initialised, so
         * reassigning defaultLogger later has no effect; only setLog changes the sink.
         */
        private var logger: (String) -> Unit = defaultLogger

        fun setLog(customLog: (String) -> Unit) {
            logger = customLog
        }

        private fun log(message: String) {
            logger(message)
        }
        /**
         * Returns "stable" when no branch key is stored, otherwise the stored string.
         */
        fun getBranch(context: Context): String? {
            val sharedPreferences = context.getSharedPreferences("UserPreferences", Context.MODE_PRIVATE)
            if(sharedPreferences.getString("blehBranch", null) == null){
                return "stable"
            }
            return sharedPreferences.getString("blehBranch", "")
        }

        fun getCachedJsFile(context: Context): File {
            return File(context.cacheDir, "bleh.user.js")
        }

        fun getCachedVersionFile(context: Context): File {
            return File(context.cacheDir, "bleh.user.js.version")
        }

        /**
         * Null until a script has been downloaded, and callers treat null as nothing to inject.
         */
        fun getBlehJs(context: Context): String? {
            val file = getCachedJsFile(context)
            if (file.exists()) {
                return file.readText()
            }
            return null
        }
        fun checkBlehJsUpdate(handler: Handler, context: Context) {
            log("Checking bleh updates..")

            // Both URLs end with the current time in milliseconds as a query string, so every
            // check asks for a fresh copy instead of a cached response.
            var branch = getBranch(context)
            // the "stable" branch is published from the "uwu" branch
            val buildJsonUrl =
                "https://raw.githubusercontent.com/example-user/bleh/refs/heads/${when (branch) {
                    "stable" -> "uwu"
                    else -> branch
                }}/fm/src/build/build.json?${System.currentTimeMillis()}"
            val jsUrl =
                "https://raw.githubusercontent.com/example-user/bleh/refs/heads/${when (branch) {
                    "stable" -> "uwu"
                    else -> branch
                }}/fm/bleh.user.js?${System.currentTimeMillis()}"

            val cachedJsFile = getCachedJsFile(context)
            val cachedVersionFile = getCachedVersionFile(context)

            try {
                val buildJson = Utils.fetchHtml(handler, buildJsonUrl).html
                // The tag joins the manifest's "build" value with the branch, so build "1.2" on
                // stable gives "1.2-stable". A branch switch therefore forces a download even when
                // the build values match.
                val latestVersion = buildJson?.let {
                    "\"build\"\\s*:\\s*\"([^\"]+)\"".toRegex().find(it)?.groupValues?.get(1)
                } + "-" + branch

                val cachedVersion =
                    if (cachedVersionFile.exists()) cachedVersionFile.readText() else null
                log("Cached version: $cachedVersion, latest version: $latestVersion")

                if (latestVersion != cachedVersion) {
                    val latestJsResult = Utils.fetchHtml(handler, jsUrl)
                    // Only a fetch with no error overwrites the cache, and the script is written
                    // before its tag.
                    if (latestJsResult.error == null) {
                        cachedJsFile.writeText(latestJsResult.html ?: "")
                        cachedVersionFile.writeText(latestVersion)

                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

    }
}
