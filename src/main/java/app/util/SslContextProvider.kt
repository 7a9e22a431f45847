package app.util

import javax.net.ssl.SSLContext

/** TLS context for tile servers that need their own socket factory. */
object SslContextProvider {

    /** A TLS context using the platform's trust store. */
    fun createSslContext(): SSLContext {
        val ctx = SSLContext.getInstance("TLS")
        ctx.init(null, null, null)
        return ctx
    }
}
