/*
 * Supplies TLS sockets to the Apache HTTP client scheme registry, using an SSLContext whose only
 * trust manager is EasyX509TrustManager. The context is built on the first socket request and
 * reused by this instance. Both ways of getting a socket, connecting a fresh one or layering TLS
 * over an existing one, check the host name with a browser-compatible verifier and close the
 * socket if the check fails. equals and hashCode treat all instances as one.
 */
package app.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.BrowserCompatHostnameVerifier;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 *
 * A custom SSLSocketFactory that uses EasyX509TrustManager,
 * which accepts self-signed certificates in dev mode.
 *  
 */

public class EasySSLSocketFactory implements LayeredSocketFactory, SocketFactory {
    private SSLContext sslContext = null;
    private static final X509HostnameVerifier hostnameVerifier = new BrowserCompatHostnameVerifier();

    /**
     * Closes the socket before rethrowing so a failed name check does not leave the connection
     * open; errors from close are ignored so that the original IOException is the one thrown.
     */
    private static void verifyHost(String host, SSLSocket sslsock) throws IOException {
        try {
            hostnameVerifier.verify(host, sslsock);
        }
        catch( IOException iox ) {
            try { sslsock.close(); } catch( Exception x ) { }
            throw iox;
        }
    }
    
    /**
     * Create an SSLContext that uses our custom TrustManager
     */
    private static SSLContext createTlsContext() throws IOException {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            // Null key managers and a null random source fall back to the provider defaults, and
            // the null key store passed to EasyX509TrustManager selects the platform's default
            // trust store.
            context.init(null, new TrustManager[] { new EasyX509TrustManager(null) }, null);

            return context;
        }
        catch( Exception ex ) {
            // Any setup failure, such as a missing algorithm, is rethrown as an IOException
            // carrying only the message, so callers handle a single exception type.
            throw new IOException( ex.getMessage() );
        }
    }

    private SSLContext getSslContext() throws IOException {
        // Built on first use, so constructing the factory does no TLS setup.
        if( sslContext == null )
            sslContext = createTlsContext();

        return sslContext;
    }
    /**
     * @see org.apache.http.conn.scheme.SocketFactory#connectSocket(java.net.Socket, java.lang.String, int, java.net.InetAddress, int, org.apache.http.params.HttpParams)
     */
    @Override
    public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress, int localPort, HttpParams params)
            throws IOException, UnknownHostException, ConnectTimeoutException {
        // Both timeouts come from the client's HttpParams; for sockets, 0 means wait without
        // limit.
        int connTimeout = HttpConnectionParams.getConnectionTimeout(params);
        int soTimeout   = HttpConnectionParams.getSoTimeout(params);

        InetSocketAddress remoteAddress;
        remoteAddress   = new InetSocketAddress(host, port);

        // A socket passed in must be an SSLSocket, such as one from createSocket(), or the cast
        // throws.
        SSLSocket sslsock = (SSLSocket)((sock != null) ? sock : createSocket());

        // Binds only when a local address or a positive port is requested; a negative port is then
        // turned into 0, meaning any free port.
        if( localAddress != null || localPort > 0 ) {
            // bind to the local address if one is provided
            if( localPort < 0 )
                localPort = 0; // indicates "any"

            InetSocketAddress isa = new InetSocketAddress(localAddress, localPort);
            sslsock.bind(isa);
        }

        sslsock.connect(remoteAddress, connTimeout);

        // Set SO_TIMEOUT (maximum time to block on read)
        sslsock.setSoTimeout(soTimeout);
        // Runs after connecting; on a name mismatch the socket is closed and the IOException
        // reaches the HTTP client.
        verifyHost(host, sslsock);
        return sslsock;
    }

    /**
     * @see org.apache.http.conn.scheme.SocketFactory#createSocket()
     */
    @Override
    public Socket createSocket()
            throws IOException {
        return getSslContext().getSocketFactory().createSocket();
    }


    /**
     * @see org.apache.http.conn.scheme.LayeredSocketFactory#createSocket(java.net.Socket, java.lang.String, int, boolean)
     */
    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
        // Layers TLS over an already connected socket; autoClose decides whether closing the TLS
        // socket also closes the underlying one.
        SSLSocket sslSocket = (SSLSocket) getSslContext().getSocketFactory().createSocket(socket, host, port, autoClose);
        verifyHost(host, sslSocket);
        return sslSocket;
    }
    
    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals( Object obj ) {
        // Compares exact classes rather than using instanceof, so a subclass instance is never
        // equal to an instance of this class.
        return ((obj != null) && obj.getClass().equals( EasySSLSocketFactory.class ));
    }
    
    
    /**
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Returns the same hash for every instance, consistent with equals.
        return EasySSLSocketFactory.class.hashCode();
    }


	@Override
	public boolean isSecure(Socket socket) throws IllegalArgumentException {
		// Reports every socket as secure without inspecting the argument.
		return true;
	}
}
