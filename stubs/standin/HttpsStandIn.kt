// The HTTPS part of the stand-ins of the services that the app calls: a server on loopback whose
// certificate (standin.p12 beside this file, self-signed for 127.0.0.1 and localhost) a client
// trusts by using sslContext, e.g. HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.socketFactory).
package standin

import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

object HttpsStandIn {
    /** Serves with the stand-ins' key and trusts their certificate. */
    val sslContext: SSLContext by lazy {
        val password = "standin".toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12")
        HttpsStandIn::class.java.getResourceAsStream("standin.p12")!!.use { keyStore.load(it, password) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, password) }
        val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keyStore) }
        SSLContext.getInstance("TLS").apply { init(keys.keyManagers, trust.trustManagers, null) }
    }

    /** Starts a server on 127.0.0.1 ([port] 0: a free one) that hands every request to [handler]. */
    fun start(port: Int, handler: HttpHandler): HttpsServer =
        HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
            httpsConfigurator = HttpsConfigurator(sslContext)
            createContext("/", handler)
            start()
        }

    fun HttpsServer.baseUrl(): String = "https://127.0.0.1:${address.port}"
}
