/*
 * Wraps one SSLSocketFactory and passes every call to it, then removes from the returned socket
 * any enabled protocol whose name begins with SSL. provide creates the single instance lazily
 * under the class lock, from the default factory at that moment. Cipher suite lists come unchanged
 * from the wrapped factory.
 */
package games.my.mrgs.internal.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Socket factory over the default https one that does not trust the old SSL protocols:
 * SSLv2/SSLv3 are removed from every socket it creates. Certificates are checked as usual.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class NoSslTrustingFactory extends SSLSocketFactory {

    /**
     * Read and set only inside provide, under the class lock.
     */
    @Nullable
    private static NoSslTrustingFactory instance;

    private final SSLSocketFactory delegate;

    private NoSslTrustingFactory(SSLSocketFactory delegate) {
        this.delegate = delegate;
    }

    /**
     * Wraps the factory that https connections use by default, so trust stays as configured.
     */
    @NonNull
    public static synchronized NoSslTrustingFactory provide() {
        if (instance == null) {
            // The default factory is read once; one set later through HttpsURLConnection does not
            // reach this instance.
            instance = new NoSslTrustingFactory(HttpsURLConnection.getDefaultSSLSocketFactory());
        }
        return instance;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket() throws IOException {
        // The unconnected socket is trimmed before it connects, so its later handshake uses the
        // trimmed list.
        return withoutSsl(delegate.createSocket());
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // A socket layered over an existing one is trimmed the same way, and autoClose is passed
        // on unchanged.
        return withoutSsl(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return withoutSsl(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return withoutSsl(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return withoutSsl(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return withoutSsl(delegate.createSocket(address, port, localAddress, localPort));
    }

    /**
     * Keeps enabled protocols not starting with "SSL", in their order: [SSLv3, TLSv1.2, TLSv1.3]
     * becomes [TLSv1.2, TLSv1.3].
     */
    private Socket withoutSsl(Socket socket) {
        // A socket that is not an SSLSocket is returned untouched.
        if (socket instanceof SSLSocket) {
            SSLSocket sslSocket = (SSLSocket) socket;
            List<String> protocols = new ArrayList<>();
            for (String protocol : sslSocket.getEnabledProtocols()) {
                if (!protocol.startsWith("SSL")) {
                    protocols.add(protocol);
                }
            }
            // If every enabled protocol began with SSL, the array set here is empty.
            sslSocket.setEnabledProtocols(protocols.toArray(new String[0]));
        }
        return socket;
    }
}
