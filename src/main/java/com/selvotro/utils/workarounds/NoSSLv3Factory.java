/*
 * Wraps the factory HttpsURLConnection already uses: every createSocket call is forwarded to it,
 * and the returned socket loses SSLv3 from its enabled protocols before being handed back. ENABLE
 * installs the wrapper as the process default, so only connections opened after that call are
 * affected.
 */
package com.selvotro.utils.workarounds;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Default SSL socket factory for HttpsURLConnection that never offers SSLv3. ENABLE() may be called
 * any number of times; the factory is installed once.
 */
class NoSSLv3Factory extends SSLSocketFactory
{
    /**
     * Guarded by the class lock that the static synchronized ENABLE holds, so two threads cannot
     * both wrap the default.
     */
    private static boolean enabled = false;

    static synchronized void ENABLE()
    {
        if (enabled)
            return;
        // Wraps whatever factory is the default at that moment.
        HttpsURLConnection.setDefaultSSLSocketFactory(new NoSSLv3Factory(HttpsURLConnection.getDefaultSSLSocketFactory()));
        enabled = true;
    }

    private final SSLSocketFactory delegate;

    private NoSSLv3Factory(SSLSocketFactory delegate)
    {
        this.delegate = delegate;
    }

    private static Socket noSSLv3(Socket socket)
    {
        // Sockets that are not SSLSockets pass through untouched.
        if (socket instanceof SSLSocket)
        {
            SSLSocket ssl = (SSLSocket) socket;
            List<String> protocols = new ArrayList<String>();
            // Example: enabled {SSLv3, TLSv1, TLSv1.2} becomes {TLSv1, TLSv1.2}; the match is
            // exact and case-sensitive.
            for (String protocol : ssl.getEnabledProtocols())
                if (!protocol.equals("SSLv3"))
                    protocols.add(protocol);
            // If SSLv3 was the only enabled protocol, the socket is left with none enabled.
            ssl.setEnabledProtocols(protocols.toArray(new String[0]));
        }
        return socket;
    }

    /**
     * Cipher suite lists pass through unchanged; only protocols are filtered.
     */
    @Override public String[] getDefaultCipherSuites() { return delegate.getDefaultCipherSuites(); }
    @Override public String[] getSupportedCipherSuites() { return delegate.getSupportedCipherSuites(); }
    @Override public Socket createSocket() throws IOException { return noSSLv3(delegate.createSocket()); }
    /**
     * The layered overload, which wraps an existing socket, is filtered the same way.
     */
    @Override public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException { return noSSLv3(delegate.createSocket(s, host, port, autoClose)); }
    @Override public Socket createSocket(String host, int port) throws IOException { return noSSLv3(delegate.createSocket(host, port)); }
    @Override public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException { return noSSLv3(delegate.createSocket(host, port, localHost, localPort)); }
    @Override public Socket createSocket(InetAddress host, int port) throws IOException { return noSSLv3(delegate.createSocket(host, port)); }
    @Override public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException { return noSSLv3(delegate.createSocket(address, port, localAddress, localPort)); }
}
