/*
 * Runs HTTPConnectionImpl against a small HTTP/1.1 server on a loopback socket, and against a
 * TestKeys HTTPS server, then reads back what the connection reported to the Engine stub. Each
 * request is created with a numeric handle. got gathers the journal lines carrying that handle
 * plus the body ShadowHTTPConnectionImpl stored for it, so each assert compares one request's
 * status, headers, auth and error calls as text. answer picks each reply from the path: redirects
 * under /to/, a delay on /slow, Basic and NTLM challenges, and otherwise a 200 echo. setUp resets
 * engine, key store, crypto store and SSL cache so no state carries between tests.
 */
package com.e1c.mobile;

import android.util.Base64;
import android.webkit.CookieManager;

import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import engine.AndroidKeyStoreProvider;
import engine.Engine;
import engine.ShadowHTTPConnectionImpl;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HttpTest {
    /**
     * Sent in the NTLM challenge and used again when checking the client's proof, so both steps
     * must use this same array.
     */
    private static final byte[] SERVER_CHALLENGE = {1, 2, 3, 4, 5, 6, 7, 8};
    /**
     * Bound to port 0 so the system picks a free port; url() reads it back.
     */
    private ServerSocket server;

    @Before
    public void setUp() throws IOException {
        Engine.reset();
        AndroidKeyStoreProvider.register();
        CryptoStore.reset();
        HTTPConnectionImpl.clearSslCache();
        // An HTTP/1.1 server that answers once a connection (and keeps the case of header names).
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        // The accept loop runs until tearDown closes the socket; accept then throws, and the empty
        // catch ends the thread.
        new Thread(() -> {
            try {
                while (true) {
                    Socket s = server.accept();
                    // Each connection gets its own thread, so a request sleeping on /slow does not
                    // hold up the next accept.
                    new Thread(() -> serve(s)).start();
                }
            } catch (IOException closed) {
            }
        }).start();
    }

    @After
    public void tearDown() throws IOException {
        server.close();
    }

    /**
     * Parses one request: the request line split on spaces into method and path, header lines up
     * to the first empty one, then exactly Content-Length body chars. ISO-8859-1 maps each byte to
     * one char, so char counts equal byte counts both ways.
     */
    private void serve(Socket s) {
        try (Socket socket = s) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            String[] request = in.readLine().split(" ");
            Map<String, String> headers = new HashMap<>();
            for (String h = in.readLine(); !h.isEmpty(); h = in.readLine()) {
                // Names are lowercased for lookup; the value starts two chars after the colon,
                // which takes one space after it as in "X-Req: v".
                headers.put(h.substring(0, h.indexOf(':')).toLowerCase(), h.substring(h.indexOf(':') + 2));
            }
            char[] body = new char[Integer.parseInt(headers.getOrDefault("content-length", "0"))];
            // Loops until the declared length is in, since one read may return fewer chars.
            for (int n = 0; n < body.length; n += in.read(body, n, body.length - n)) {
            }
            String reply = answer(request[0], request[1], headers, new String(body));
            // answer writes replies with \n line ends and a blank line before the body. The body
            // is split off at the first "\n\n", its length is added as Content-Length, and only
            // the head is turned into CRLF lines so the body stays as written.
            String content = reply.substring(reply.indexOf("\n\n") + 2);
            String head = reply.substring(0, reply.indexOf("\n\n")) + "\nContent-Length: " + content.length() + "\nConnection: close\n\n";
            socket.getOutputStream().write((head.replace("\n", "\r\n") + content).getBytes(StandardCharsets.ISO_8859_1));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each reply is built as status line, headers, a blank line, then the body, which serve later
     * splits apart.
     */
    private String answer(String method, String path, Map<String, String> headers, String body) throws Exception {
        String auth = headers.getOrDefault("authorization", "");
        // The status is the three chars after "/to/", and the Location is everything after the
        // next char, query included: "/to/301?/echo?via=moved" gives 301 with Location
        // "/echo?via=moved".
        if (path.startsWith("/to/")) {
            // "/to/303?/echo" answers 303 with Location "/echo"
            return "HTTP/1.1 " + path.substring(4, 7) + " Moved\nLocation: " + path.substring(8) + "\n\n";
        }
        if (path.equals("/slow")) {
            // Waits longer than the 300 ms timeout that failuresReachTheEngineWithTheirCodes sets.
            Thread.sleep(1500);
        }
        // Only one exact Authorization value passes; any other value, or none, gets a Basic
        // challenge.
        if (path.equals("/basic") && !auth.equals("Basic dTpw")) {
            return "HTTP/1.1 401 No\nWWW-Authenticate: Basic realm=\"r\"\n\n";
        }
        if (path.equals("/ntlm") && !auth.startsWith("NTLM ")) {
            return "HTTP/1.1 401 No\nWWW-Authenticate: NTLM\n\n";
        }
        if (path.equals("/ntlm")) {
            // The token after "NTLM " is decoded and read little-endian; the int at offset 8 is
            // the message type, 1 for the client's opening message.
            ByteBuffer m = ByteBuffer.wrap(Base64.decode(auth.substring(5), 0)).order(ByteOrder.LITTLE_ENDIAN);
            if (m.getInt(8) == 1) {
                // the challenge: target info (NetBIOS domain DOM) and the server's 8 bytes
                ByteBuffer c = ByteBuffer.allocate(56 + 10).order(ByteOrder.LITTLE_ENDIAN);
                // Lays out a type 2 message: signature, type 2, an empty target name pointing at
                // offset 48, flags, the challenge, 8 reserved bytes, then a 10-byte target-info
                // field at offset 48 holding one 6-byte domain entry and a 4-byte terminator.
                c.put("NTLMSSP\0".getBytes(StandardCharsets.US_ASCII)).putInt(2).putLong(48L << 32).putInt(0x800201)
                        .put(SERVER_CHALLENGE).putLong(0).putShort((short) 10).putShort((short) 10).putInt(48)
                        .putShort((short) 2).putShort((short) 6).put("DOM".getBytes(StandardCharsets.UTF_16LE)).putInt(0);
                return "HTTP/1.1 401 No\nWWW-Authenticate: NTLM " + Base64.encodeToString(c.array(), Base64.NO_WRAP) + "\n\n";
            }
            // the answer: NTProofStr = HMAC-MD5(NTOWFv2, server challenge + blob) must match
            byte[] nt = field(m, 20), user = field(m, 36), domain = field(m, 28);
            // The key is MD4 over the UTF-16LE password, fixed here as "pw".
            byte[] hash = MessageDigest.getInstance("MD4").digest("pw".getBytes(StandardCharsets.UTF_16LE));
            String who = new String(user, StandardCharsets.UTF_16LE).toUpperCase() + new String(domain, StandardCharsets.UTF_16LE);
            // HMAC-MD5 keyed by the hash over user plus domain, the NTOWFv2 of NTLMv2.
            byte[] v2 = hmac(hash, who.getBytes(StandardCharsets.UTF_16LE));
            // The NT response is a 16-byte proof followed by the blob it was computed over.
            byte[] blob = Arrays.copyOfRange(nt, 16, nt.length);
            ByteBuffer signed = ByteBuffer.allocate(8 + blob.length).put(SERVER_CHALLENGE).put(blob);
            // the blob's time, in 100-nanosecond ticks since 1601, is not before 1970 (the app's clock under Robolectric)
            long ms = ByteBuffer.wrap(blob).order(ByteOrder.LITTLE_ENDIAN).getLong(8) / 10000 - 11644473600000L;
            // A wrong proof, another identity or a pre-1970 time each get a fresh NTLM challenge,
            // which ends the exchange as a 401.
            if (!Arrays.equals(hmac(v2, signed.array()), Arrays.copyOf(nt, 16)) || !who.equals("USERDOM") || ms < 0) {
                return "HTTP/1.1 401 No\nWWW-Authenticate: NTLM\n\n";
            }
        }
        // X-Got echoes method, X-Req ("null" when absent) and path. The body is echoed back, or
        // "landed" when the request had none.
        return "HTTP/1.1 200 OK\nX-Got: " + method + " " + headers.get("x-req") + " " + path + "\n\n" + (body.isEmpty() ? "landed" : body);
    }

    /**
     * Copies one NTLM security buffer, with its 2-byte length at at and its 4-byte offset at at +
     * 4, both read little-endian as m is set. answer reads the NT response at 20, the domain at 28
     * and the user at 36.
     */
    private static byte[] field(ByteBuffer m, int at) {
        return Arrays.copyOfRange(m.array(), m.getInt(at + 4), m.getInt(at + 4) + m.getShort(at));
    }

    private static byte[] hmac(byte[] key, byte[] data) throws Exception {
        Mac mac = Mac.getInstance("HmacMD5");
        mac.init(new SecretKeySpec(key, "HmacMD5"));
        return mac.doFinal(data);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getLocalPort() + path;
    }

    /**
     * Matching "(handle, " keeps handle 1 from picking up calls for 11, because the handle is the
     * first argument of each call. The class prefix is dropped so asserts read like
     * "ResultStatus(7, 200)", and the stored body is appended after the last call line.
     */
    private static String got(long handle) {
        StringBuilder sb = new StringBuilder();
        for (String call : Engine.journal) {
            if (call.contains("(" + handle + ", ")) {
                sb.append(call.replace("HTTPConnectionImpl.Native", "")).append('\n');
            }
        }
        return sb + new String(ShadowHTTPConnectionImpl.body(handle), StandardCharsets.UTF_8);
    }

    @Test
    public void aRequestGivesTheEngineItsStatusHeadersAndBody() {
        // The stub file holds the 11 bytes of "from a file", matching the length passed to
        // setBodyFromFile.
        long file = Engine.openFile("from a file".getBytes(StandardCharsets.UTF_8));
        HTTPConnectionImpl c = HTTPConnectionImpl.create(7, url("/echo"), "PUT");
        c.setTimeout(5000);
        c.addRequestHeader("X-Req", "v");
        c.setBodyFromFile(new NativeFileInputStream(file), 11);
        c.sendRequest(null, null, false, false, null);

        // The status comes first, the response headers in between, and the streamed body last,
        // where got appends it.
        assertTrue(got(7), got(7).startsWith("ResultStatus(7, 200)\n"));
        assertTrue(got(7), got(7).contains("AddResponseHeader(7, \"X-Got: PUT v /echo\")\n"));
        assertTrue(got(7), got(7).endsWith("\nfrom a file"));

        CookieManager.getInstance().setCookie(url("/"), "a=b");
        // clearCookies must empty the WebView CookieManager in which a cookie was just set.
        HTTPConnectionImpl.clearCookies();
        assertNull(CookieManager.getInstance().getCookie(url("/")));
    }

    @Test
    public void redirectsLandWhereTheServerSendsThemAndAChangeOfProtocolIsFollowedUpToTheLimit() throws Exception {
        HttpsServer https = TestKeys.https();
        https.createContext("/moved", ex -> {
            ex.getResponseHeaders().add("Location", "/");
            ex.sendResponseHeaders(302, -1);
            ex.close();
        });
        // Each row is path, method and redirect limit. Row 0 follows a 301 with limit -1. Row 1
        // posts "sent", and the asserted X-Got shows a GET after the 303. Row 2 moves to HTTPS
        // within a limit of 1. Row 3 has limit 0, so the 302 itself is the result. Row 4 moves to
        // HTTPS, then follows the relative "/" within a limit of 2.
        String[][] tries = {{"/to/301?/echo?via=moved", "GET", "-1"}, {"/to/303?/echo", "POST", "2"},
                {"/to/302?https://127.0.0.1:" + https.getAddress().getPort() + "/", "GET", "1"}, {"/to/302?/echo", "GET", "0"},
                {"/to/302?https://127.0.0.1:" + https.getAddress().getPort() + "/moved", "GET", "2"}};
        for (int i = 0; i < tries.length; i++) {
            HTTPConnectionImpl c = HTTPConnectionImpl.create(i, url(tries[i][0]), tries[i][1]);
            c.setRedirectsNum(Integer.parseInt(tries[i][2]));
            c.setBody(i == 1 ? "sent".getBytes(StandardCharsets.UTF_8) : null);
            // Every row passes the same client key store; the asserts for rows 2 and 4 show it
            // reaching the HTTPS server.
            c.sendRequest(TestKeys.p12("client"), TestKeys.PASSWORD, false, false, null);
        }
        https.stop(0);

        assertTrue(got(0), got(0).startsWith("ResultStatus(0, 200)") && got(0).contains("X-Got: GET null /echo?via=moved\")"));
        assertTrue(got(1), got(1).startsWith("ResultStatus(1, 200)") && got(1).contains("X-Got: GET null /echo\")"));
        // the manual hop is sent with the request's settings: its client certificate
        assertTrue(got(2), got(2).startsWith("ChooseClientCertificate(2, 1)\nResultStatus(2, 200)") && got(2).endsWith("CN=client"));
        assertTrue(got(3), got(3).startsWith("ResultStatus(3, 302)"));
        // a relative Location on a manual hop is taken from the URL it came from
        assertTrue(got(4), got(4).contains("ResultStatus(4, 200)") && got(4).endsWith("CN=client"));
    }

    @Test
    public void a401IsAnsweredWithBasicAuthOrAnNtlmExchange() {
        String[][] tries = {{"/basic", "u", "p"}, {"/basic", "u", "x"}, {"/ntlm", "dom\\user", "pw"}, {"/ntlm", "dom\\user", "x"}};
        for (int i = 0; i < tries.length; i++) {
            HTTPConnectionImpl c = HTTPConnectionImpl.create(i, url(tries[i][0]), "GET");
            // 0x01 is used for the Basic rows and 0x08 for the NTLM rows; the asserted
            // SetEffectiveAuth calls report the same values back.
            c.setAuth(i < 2 ? 0x01 : 0x08, 0, tries[i][1], tries[i][2]);
            c.sendRequest(null, null, false, false, null);
        }
        // A wrong password ends with the server's 401 passed on as the result status, not as an
        // Error call.
        assertTrue(got(0) + got(1) + got(2) + got(3), got(0).startsWith("SetEffectiveAuth(0, 1)\nResultStatus(0, 200)")
                && got(1).startsWith("SetEffectiveAuth(1, 1)\nResultStatus(1, 401)")
                && got(2).startsWith("SetEffectiveAuth(2, 8)\nResultStatus(2, 200)")
                && got(3).startsWith("SetEffectiveAuth(3, 8)\nResultStatus(3, 401)"));
    }

    @Test
    public void failuresReachTheEngineWithTheirCodes() throws IOException {
        // Binding a socket and then closing it leaves a port with nothing listening, so a
        // connection to it is refused.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        closed.close();
        HTTPConnectionImpl c = HTTPConnectionImpl.create(1, url("/slow"), "GET");
        // 300 ms is shorter than the 1500 ms that /slow waits.
        c.setTimeout(300);
        c.sendRequest(null, null, false, false, null);
        HTTPConnectionImpl.create(2, "http://127.0.0.1:" + closed.getLocalPort() + "/", "GET").sendRequest(null, null, false, false, null);
        // "nowhere" is not a URL; create alone reports the failure, with no sendRequest.
        HTTPConnectionImpl.create(3, "nowhere", "GET");

        // Each failure's last call ends with its code: 28 for the timeout, 7 for the refused
        // connection and 90 for the bad URL.
        assertTrue(got(1) + got(2) + got(3), got(1).endsWith(", 28)\n") && got(2).endsWith(", 7)\n") && got(3).endsWith(", 90)\n"));
    }

    @Test
    public void httpsChecksTheServerAsAskedAndSendsTheChosenClientCertificate() throws Exception {
        HttpsServer https = TestKeys.https();
        String url = "https://127.0.0.1:" + https.getAddress().getPort() + "/";
        byte[] client = TestKeys.p12("client");
        // Request 1 trusts the server certificate and sends the client key store. Request 2
        // neither checks nor sends. Request 3 asks for the check with no trusted certificates.
        // Request 4 sends the key store with a wrong password.
        HTTPConnectionImpl.create(1, url, "GET").sendRequest(client, TestKeys.PASSWORD, false, true, new byte[][] {TestKeys.cert("server")});
        HTTPConnectionImpl.create(2, url, "GET").sendRequest(null, null, false, false, null);
        HTTPConnectionImpl.create(3, url, "GET").sendRequest(null, null, false, true, null);
        HTTPConnectionImpl.create(4, url, "GET").sendRequest(client, "wrong", false, false, null);
        https.stop(0);

        assertTrue(got(1), got(1).startsWith("ChooseClientCertificate(1, 1)\nResultStatus(1, 200)") && got(1).endsWith("CN=client"));
        // Per the asserts, the body ends with the client certificate name the HTTPS server saw, or
        // "none" when no certificate was sent.
        assertTrue(got(2), got(2).startsWith("ResultStatus(2, 200)") && got(2).endsWith("none"));
        // The unchecked server on request 3 ends in an Error call. The wrong password ends in the
        // key store's own message with code 90.
        assertTrue(got(3) + got(4), got(3).startsWith("Error(3, ") && got(4).equals("Error(4, \"keystore password was incorrect\", 90)\n"));
    }
}
