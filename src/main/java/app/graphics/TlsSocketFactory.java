/*
 * Wraps another SSLSocketFactory and, on each socket it creates, replaces the enabled protocol
 * list with every protocol the socket reports as supported. Cipher-suite queries go to the wrapped
 * factory unchanged.
 */
package app.graphics;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class TlsSocketFactory extends SSLSocketFactory
{
    public SSLSocketFactory delegate;

    public TlsSocketFactory(SSLSocketFactory factory)
    {
        delegate = factory;
    }

    /**
     * Sockets that are not SSLSocket instances pass through untouched. For SSL sockets, the
     * enabled protocols become exactly getSupportedProtocols().
     */
    public final Socket enableAllProtocols(Socket socket)
    {
        if (socket instanceof SSLSocket)
        {
            ((SSLSocket)socket).setEnabledProtocols(((SSLSocket)socket).getSupportedProtocols());
        }
        return socket;
    }

    @Override
    public Socket createSocket() throws IOException
    {
        return enableAllProtocols(delegate.createSocket());
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException
    {
        return enableAllProtocols(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException
    {
        return enableAllProtocols(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException
    {
        return enableAllProtocols(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress host, int port, InetAddress localHost, int localPort) throws IOException
    {
        return enableAllProtocols(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean automaticClose) throws IOException
    {
        // Layers TLS over an existing socket, passing automaticClose through so the wrapped
        // factory decides whether closing this socket closes the underlying one.
        return enableAllProtocols(delegate.createSocket(socket, host, port, automaticClose));
    }

    @Override
    public String[] getDefaultCipherSuites()
    {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites()
    {
        return delegate.getSupportedCipherSuites();
    }
}
