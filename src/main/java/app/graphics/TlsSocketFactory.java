package app.graphics;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class TlsSocketFactory extends SSLSocketFactory
{
    public SSLSocketFactory delegate;

    public TlsSocketFactory(SSLSocketFactory sf)
    {
        delegate = sf;
    }

    public final Socket enableAllProtocols(Socket s)
    {
        if (s instanceof SSLSocket)
        {
            ((SSLSocket)s).setEnabledProtocols(((SSLSocket)s).getSupportedProtocols());
        }
        return s;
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
    public Socket createSocket(Socket s, String host, int port, boolean automaticClose) throws IOException
    {
        return enableAllProtocols(delegate.createSocket(s, host, port, automaticClose));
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
