/*
 * Robolectric tests for CryptoStore. They cover importing certificates and p12 key containers,
 * saving under a password and reloading, lookup, signing and verification, and chain checks by
 * CertChainValidator. They also check that HTTPConnectionImpl and SimpleSSLSocket use the store
 * when talking to local TLS servers. setUp clears the engine, the store and the SSL cache before
 * launching, then loads the server and client certificates from TestKeys.
 */
package com.e1c.mobile;

import com.sun.net.httpserver.HttpsServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLServerSocket;

import app.graphics.CertChainValidator;
import engine.AndroidKeyStoreProvider;
import engine.Engine;
import engine.ShadowHTTPConnectionImpl;
import engine.Start;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CryptoTest {
    /** A root of 2000-2109 and two leaves it signed: one for 1 January 2000 only, one for 2020-2119. */
    private static final String ROOT = "MIIBSDCB76ADAgECAgkA+g9rXa+lcr4wCgYIKoZIzj0EAwIwDzENMAsGA1UEAxMEcm9vdDAgFw0wMDAxMDEwMDAwMDBaGA8y"
            + "MTA5MDcwODAwMDAwMFowDzENMAsGA1UEAxMEcm9vdDBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABJl61yDofPgf77IFa/px"
            + "U5qppNsN9d/7oV7avIfc4uIs/xlpuknnu44JgJG5F9LWYFoZUdYhvQVYdFsXONYOpiujMjAwMB0GA1UdDgQWBBTk9o5qxZPR"
            + "wxPL4u0fxY0Z+qyaEjAPBgNVHRMBAf8EBTADAQH/MAoGCCqGSM49BAMCA0gAMEUCIQCj8xAnvenqO2XSpBQpdbsB5uvD1SOP"
            + "2hmt46OmkGXU5wIgEeqGbgkqRAjT4IAC38G6llL3zgt7igH6xt7XZYvMctE=";
    private static final String EXPIRED = "MIIBVDCB/KADAgECAghPGgrFHwXcuzAKBggqhkjOPQQDAjAPMQ0wCwYDVQQDEwRyb290MB4XDTAwMDEwMTAwMDAwMFoXDTAw"
            + "MDEwMjAwMDAwMFowDzENMAsGA1UEAxMEbGVhZjBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABMYOzPq8RAwGJFwnJQyy3glx"
            + "Ae7Admi4RxRT+dCVNJZ6EPjG9OSsnAslCIrn3zjpCrRwb4CrNYgblpGGtBKpgW+jQjBAMB0GA1UdDgQWBBTyxTrxqvogxTR7"
            + "NX8gk+b8C4+HoTAfBgNVHSMEGDAWgBTk9o5qxZPRwxPL4u0fxY0Z+qyaEjAKBggqhkjOPQQDAgNHADBEAiB64eePyNLHvbUc"
            + "dxmpXVeI/uirTjHCcI/gbAydzHNITAIgQsrgSea9PMhbIWOpniBjuNShjjawFUZBRrgJrpyqv+I=";
    private static final String VALID = "MIIBWDCB/6ADAgECAgkA5o4umgmp3WgwCgYIKoZIzj0EAwIwDzENMAsGA1UEAxMEcm9vdDAgFw0yMDAxMDEwMDAwMDBaGA8y"
            + "MTE5MTIwODAwMDAwMFowDzENMAsGA1UEAxMEbGVhZjBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABMYOzPq8RAwGJFwnJQyy"
            + "3glxAe7Admi4RxRT+dCVNJZ6EPjG9OSsnAslCIrn3zjpCrRwb4CrNYgblpGGtBKpgW+jQjBAMB0GA1UdDgQWBBTyxTrxqvog"
            + "xTR7NX8gk+b8C4+HoTAfBgNVHSMEGDAWgBTk9o5qxZPRwxPL4u0fxY0Z+qyaEjAKBggqhkjOPQQDAgNIADBFAiB4r7Ld+HMh"
            + "sIv5ma7qmznxqxVjexi4zFuh14uIWCX79QIhAMeLx4RT1Co4g7WNH498mF1z9GOlHCTuS09AhDqLDZWx";
    /**
     * Certificate bytes the local servers present; only client has a private key in a container.
     */
    private byte[] server;
    private byte[] client;

    @Before
    public void setUp() throws Exception {
        Engine.reset();
        AndroidKeyStoreProvider.register();
        CryptoStore.reset();
        HTTPConnectionImpl.clearSslCache();
        Start.launch(null);
        server = TestKeys.cert("server");
        client = TestKeys.cert("client");
    }

    @Test
    public void theStoreKeepsCertificatesAndKeysAcrossASaveAndSignsWithThem() throws Exception {
        CryptoStore store = CryptoStore.create("p", "pw");
        assertTrue(store.importCertificate(server));
        // Importing the same certificate a second time answers false.
        assertFalse(store.importCertificate(server));
        assertTrue(store.importCryptoKeysContainer(TestKeys.p12("client"), TestKeys.PASSWORD));
        assertThrows(IOException.class, () -> store.importCryptoKeysContainer(TestKeys.p12("server"), "wrong"));
        CryptoStore.save("pw");
        CryptoStore.reset();
        // After reset the store is read again from its saved form, and a wrong password yields
        // null.
        assertNull(CryptoStore.create("p", "wrong"));

        CryptoStore again = CryptoStore.create("p", "pw");
        // There are 4 certificates, and deleting the server certificate and the client container
        // at the end leaves 0, so the container brought three.
        assertEquals(4, again.getCertificates().length);
        // A store under another name holds nothing, even with the same password.
        assertEquals(0, CryptoStore.create("q", "pw").getCertificates().length);
        assertArrayEquals(new byte[][] {client}, again.findBySubject("CN=client"));
        assertArrayEquals(server, again.findByThumbprint(MessageDigest.getInstance("SHA-1").digest(server)));
        // The serial number is passed as the two's-complement bytes from BigInteger.toByteArray.
        assertArrayEquals(new byte[][] {server}, again.findBySerialNumber(CryptoStore.parseCertificate(server, null).getSerialNumber().toByteArray(), "CN=server"));
        // A one-slot array that findAllWithPrivateKey fills with the alias, which getKeyByAlias
        // then reads at index 0.
        Object[] aliases = new Object[1];
        assertArrayEquals(new byte[][] {client}, again.findAllWithPrivateKey(aliases));
        assertTrue(again.getKeyByAlias(aliases, 0) instanceof PrivateKey);
        byte[] data = "signed data".getBytes(StandardCharsets.UTF_8);
        Signature signature = again.createSignatureByCertificate(client, "SHA256withECDSA", new CryptoProvider(null));
        signature.update(data);
        byte[] signed = signature.sign();
        assertTrue(CryptoStore.vs("SHA256", "ECDSA", client, data, null, signed, null));
        // Changed data fails verification, and so does the server certificate, whose key did not
        // sign.
        assertFalse(CryptoStore.vs("SHA256", "ECDSA", client, "other data".getBytes(StandardCharsets.UTF_8), null, signed, null));
        assertFalse(CryptoStore.vs("SHA256", "ECDSA", server, data, null, signed, null));
        // The server certificate has no private key, so no Signature can be made.
        assertNull(again.createSignatureByCertificate(server, "SHA256withECDSA", null));

        assertTrue(again.deleteCertificate(server));
        assertTrue(again.deleteCryptoKeysContainer(TestKeys.p12("client"), TestKeys.PASSWORD));
        assertEquals(0, again.getCertificates().length);
        CryptoStore.save("pw");
        // Saving an empty store leaves no file behind.
        assertFalse(new File(Utils.getDataDirectory(), "crypto.store").exists());
    }

    @Test
    public void aSaveThatFailsIsMadeByTheNextSave() throws Exception {
        CryptoStore store = CryptoStore.create("p", "pw");
        assertTrue(store.importCertificate(server));
        int kept = store.getCertificates().length;
        File file = new File(Utils.getDataDirectory(), "crypto.store");
        // A directory at the store's path makes the first save fail; once it is deleted, the next
        // save writes the file.
        assertTrue(file.mkdir());
        CryptoStore.save("pw");
        assertTrue(file.delete());
        CryptoStore.save("pw");
        CryptoStore.reset();
        assertEquals(kept, CryptoStore.create("p", "pw").getCertificates().length);
    }

    @Test
    public void aChainIsCheckedAtTodaysDateUnlessItsLifetimeIsIgnored() throws Exception {
        // Importing the root into the store is what lets the validator build the chain under the
        // same password.
        CryptoStore.create("p", "pw").importCertificate(Base64.getDecoder().decode(ROOT));
        CertChainValidator validator = new CertChainValidator("pw");
        X509Certificate valid = CryptoStore.parseCertificate(Base64.getDecoder().decode(VALID), null);
        X509Certificate expired = CryptoStore.parseCertificate(Base64.getDecoder().decode(EXPIRED), null);
        assertEquals(0, validator.validateChain(new X509Certificate[] {valid}, false, false, true));
        // The expired leaf gives 2 with the second flag false and 0 with it true; an empty chain
        // gives 0.
        assertEquals(2, validator.validateChain(new X509Certificate[] {expired}, false, false, true));
        assertEquals(0, validator.validateChain(new X509Certificate[] {expired}, true, false, true));
        assertEquals(0, validator.validateChain(new X509Certificate[0], false, false, true));
    }

    @Test
    public void httpsTrustsTheStoresCertificatesAndSendsItsClientCertificate() throws Exception {
        CryptoStore store = CryptoStore.create("p", "pw");
        store.importCertificate(server);
        store.importCryptoKeysContainer(TestKeys.p12("client"), TestKeys.PASSWORD);
        HttpsServer https = TestKeys.https();
        // The server address uses port 0's pick from TestKeys.https, and the server is stopped as
        // soon as the request returns.
        HTTPConnectionImpl.create(1, "https://127.0.0.1:" + https.getAddress().getPort() + "/", "GET").sendRequest(null, null, true, true, null);
        https.stop(0);

        assertEquals(1, Engine.calls("HTTPConnectionImpl.NativeChooseClientCertificate").size());
        // Element [1] of the first recorded status call is the HTTP status.
        assertEquals(200, Engine.calls("HTTPConnectionImpl.NativeResultStatus").get(0)[1]);
        // The expected body is the client certificate's subject.
        assertEquals("CN=client", new String(ShadowHTTPConnectionImpl.body(1), StandardCharsets.UTF_8));
    }

    @Test
    public void aTlsStreamTrustsTheStoresCertificatesSendsReadsAndDisconnects() throws Exception {
        // Port 0 picks a free port on the loopback address, with a backlog of 5.
        SSLServerSocket listener = (SSLServerSocket) TestKeys.serverContext().getServerSocketFactory()
                .createServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        CountDownLatch ended = new CountDownLatch(1);
        // An echo thread: for each accepted connection it writes back what it reads until the
        // client ends the stream, then releases the latch. A closed listener makes accept throw,
        // and the loop test then stops the thread.
        new Thread(() -> {
            while (!listener.isClosed()) {
                try (Socket s = listener.accept()) {
                    InputStream in = s.getInputStream();
                    byte[] b = new byte[64];
                    for (int n = in.read(b); n > 0; n = in.read(b)) {
                        s.getOutputStream().write(b, 0, n);
                    }
                    ended.countDown();
                } catch (IOException e) {
                    // a refused handshake, or the listener closed
                }
            }
        }).start();
        CryptoStore store = CryptoStore.create("p", "pw");
        SimpleSSLSocket untrusted = new SimpleSSLSocket();
        // Before the server certificate is imported, the handshake fails, so trust comes only from
        // the store.
        assertFalse(untrusted.Connect("127.0.0.1", listener.getLocalPort()));
        store.importCertificate(server);

        SimpleSSLSocket socket = new SimpleSSLSocket();
        assertTrue(socket.Connect("127.0.0.1", listener.getLocalPort()));
        assertEquals(4, socket.SendBytes("ping".getBytes(StandardCharsets.UTF_8), 4));
        byte[] read = new byte[16];
        // The 16-byte buffer receives just the 4 echoed bytes.
        assertEquals(4, socket.ReadBytes(read, 16));
        assertEquals("ping", new String(read, 0, 4, StandardCharsets.UTF_8));
        socket.Disconnect();
        // Disconnect ends the server's read loop, which counts the latch down; the wait gives up
        // after 30 seconds.
        assertTrue(ended.await(30, TimeUnit.SECONDS));
        listener.close();
    }
}
