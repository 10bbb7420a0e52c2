package com.e1c.mobile;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManagerFactory;

/** The tests' keys (PKCS#12, made once by keytool, each for 127.0.0.1) and their TLS server. */
final class TestKeys {
    static final String PASSWORD = "secret";
    /**
     * Maps each alias name to its PKCS#12 bytes. It is read and filled only inside the
     * synchronized p12, so each name's keystore is created once per JVM.
     */
    private static final Map<String, byte[]> made = new HashMap<>();

    static synchronized byte[] p12(String name) throws Exception {
        if (!made.containsKey(name)) {
            // Each creation uses a new temporary directory, so it never meets an older file. The
            // alias, the CN and the file name all come from name.
            File file = new File(Files.createTempDirectory("keys").toFile(), name + ".p12");
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", name, "-keyalg", "EC", "-dname", "CN=" + name, "-ext", "san=ip:127.0.0.1",
                    "-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", PASSWORD).inheritIO().start();
            // keytool's exit code is the only failure that is checked; inheritIO sends its output
            // to this process's console.
            if (keytool.waitFor() != 0) {
                throw new IllegalStateException("keytool failed");
            }
            made.put(name, Files.readAllBytes(file.toPath()));
        }
        return made.get(name);
    }

    static KeyStore store(String name) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        // Each call parses a new KeyStore from the cached bytes, so a caller's changes to its
        // store do not reach other callers.
        store.load(new ByteArrayInputStream(p12(name)), PASSWORD.toCharArray());
        return store;
    }

    static byte[] cert(String name) throws Exception {
        // Returns the DER encoding of the certificate stored under the alias equal to name.
        return store(name).getCertificate(name).getEncoded();
    }

    /** TLS as "server", asking for a client certificate and trusting "client". */
    static SSLContext serverContext() throws Exception {
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
        keys.init(store("server"), PASSWORD.toCharArray());
        KeyStore clients = KeyStore.getInstance("PKCS12");
        // load(null, null) creates an empty in-memory store, which here holds only the trusted
        // client certificate.
        clients.load(null, null);
        clients.setCertificateEntry("client", store("client").getCertificate("client"));
        TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX");
        trust.init(clients);
        SSLContext context = SSLContext.getInstance("TLS");
        // Passing null for the SecureRandom leaves the provider's default in use.
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        return context;
    }

    /** An HTTPS server on 127.0.0.1 with serverContext() that answers with the client certificate's name. */
    static HttpsServer https() throws Exception {
        // Port 0 lets the system choose a free port, which the server reports through getAddress.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverContext()) {
            @Override
            public void configure(HttpsParameters params) {
                // Wanting rather than needing client auth means a client with no certificate still
                // connects and gets "none" as the reply.
                params.setWantClientAuth(true);
            }
        });
        server.createContext("/", ex -> {
            String peer;
            try {
                // The first peer certificate is the client's own; the reply is its subject in RFC
                // 2253 form, such as CN=client.
                peer = ((X509Certificate) ((HttpsExchange) ex).getSSLSession().getPeerCertificates()[0]).getSubjectX500Principal().getName();
            } catch (SSLPeerUnverifiedException none) {
                peer = "none";
            }
            // The content length is given before the body is written, so the response is sent with
            // a fixed length.
            ex.sendResponseHeaders(200, peer.length());
            ex.getResponseBody().write(peer.getBytes(StandardCharsets.UTF_8));
            ex.close();
        });
        server.start();
        return server;
    }
}
