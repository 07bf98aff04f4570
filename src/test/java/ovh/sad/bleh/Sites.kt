package ovh.sad.bleh

import org.junit.rules.ExternalResource
import stubs.SiteServer
import java.io.File
import java.nio.file.Files

/** Serves the files that a test writes, by URL, with the stand-in sites. */
class Sites : ExternalResource() {
    private val root = Files.createTempDirectory("sites").toFile()
    lateinit var stub: SiteServer

    override fun before() {
        stub = SiteServer(root)
    }

    override fun after() = stub.stop()

    /** A null [text] removes the file. */
    fun write(url: String, text: String?) = File(root, url.removePrefix("https://")).run {
        parentFile.mkdirs()
        if (text == null) delete() else writeText(text)
    }

    /**
     * Lays out a branch as raw GitHub would serve it; a null script removes bleh.user.js, so
     * fetching it gives 404.
     */
    fun branch(name: String, build: String, script: String?) {
        val base = "https://raw.githubusercontent.com/example-user/bleh/refs/heads/$name/fm/"
        write(base + "src/build/build.json", """{"build": "$build"}""")
        write(base + "bleh.user.js", script)
    }
}
