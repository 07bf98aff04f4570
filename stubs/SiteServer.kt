// Stand-in for raw.githubusercontent.com and www.last.fm, which can't be reached here: an HTTPS file
// server on port 443 that answers https://<host>/<path> with the file <root>/<host>/<path> (query left
// out, index.html for a folder) and 404 for what is missing. The JVM's jdk.net.hosts.file (stubs/hosts)
// maps those hosts to this machine; its certificate is the trust store (stubs/keystore.p12). Start it
// inside the Robolectric JVM, so that its TLS comes from the provider that is first there.
package stubs

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class SiteServer(root: File) {
    val server: HttpsServer = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0)

    init {
        val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val keys = KeyStore.getInstance("PKCS12")
        File(System.getProperty("javax.net.ssl.trustStore")).inputStream().use { keys.load(it, password) }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keys, password) }.keyManagers
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) })
        // Answers every method alike with the file bytes and no Content-Type header, which real
        // sites do send.
        server.createContext("/") { exchange ->
            val file = File(root, exchange.requestHeaders.getFirst("Host").substringBefore(':') + exchange.requestURI.path)
                .let { if (it.isDirectory) File(it, "index.html") else it }
            val body = if (file.isFile) file.readBytes() else "Not found".toByteArray()
            exchange.sendResponseHeaders(if (file.isFile) 200 else 404, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    fun stop() = server.stop(0)
}
