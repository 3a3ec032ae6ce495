/*
 * Every createSocket overload builds its socket through one delegate factory and then passes it
 * through enableTLS, so each socket this factory returns carries the same protocol list; cipher
 * suite queries go straight to the delegate.
 */
package com.evrovia.allpointsrewards.model

import java.net.InetAddress
import java.net.Socket
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/**
 * Wraps the default SSL socket factory and turns on TLS 1.1 and 1.2, which old devices
 * (API 16-19) support but leave disabled.
 */
class TLSSocketFactory : SSLSocketFactory() {
    /**
     * A TLS context initialised with null key managers, trust managers and random source, which
     * makes it use the platform defaults for each.
     */
    private val delegate: SSLSocketFactory =
            SSLContext.getInstance("TLS").apply { init(null, null, null) }.socketFactory

    override fun getDefaultCipherSuites(): Array<String> = delegate.defaultCipherSuites

    override fun getSupportedCipherSuites(): Array<String> = delegate.supportedCipherSuites

    override fun createSocket(s: Socket?, host: String?, port: Int, autoClose: Boolean): Socket =
            enableTLS(delegate.createSocket(s, host, port, autoClose))

    override fun createSocket(host: String?, port: Int): Socket = enableTLS(delegate.createSocket(host, port))

    override fun createSocket(host: String?, port: Int, localHost: InetAddress?, localPort: Int): Socket =
            enableTLS(delegate.createSocket(host, port, localHost, localPort))

    override fun createSocket(host: InetAddress?, port: Int): Socket = enableTLS(delegate.createSocket(host, port))

    override fun createSocket(address: InetAddress?, port: Int, localAddress: InetAddress?, localPort: Int): Socket =
            enableTLS(delegate.createSocket(address, port, localAddress, localPort))

    /**
     * Replaces the enabled protocol list with TLS 1.1 and 1.2 only; a socket that is not an
     * SSLSocket is returned unchanged.
     */
    private fun enableTLS(socket: Socket): Socket {
        (socket as? SSLSocket)?.enabledProtocols = arrayOf("TLSv1.1", "TLSv1.2")
        return socket
    }
}
