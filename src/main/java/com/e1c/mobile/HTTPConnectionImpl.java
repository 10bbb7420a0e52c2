/*
 * Performs one HTTP or HTTPS request for native code identified by a handle, and reports the
 * status, headers, body chunks and errors back through static native callbacks. Native code
 * creates an instance with create, configures it through the @Keep setters and addRequestHeader,
 * then calls sendRequest. sendRequest loops over attempts: each attempt applies settings, adds an
 * Authorization header, installs a cached TLS configuration and writes the body, and
 * handleAuthChallenge and handleRedirect decide whether to reopen the connection and try again.
 * Negotiate and NTLM replies are hand-built with the little-endian read and write helpers. A
 * static copy buffer guarded by bufferLock and a static TLS configuration cache are shared by all
 * instances.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.os.Build;
import android.support.annotation.Keep;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;

import app.graphics.ClientKeyManager;
import app.graphics.CompositeTrustManager;
import app.graphics.TlsSocketFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.InvalidKeyException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class HTTPConnectionImpl
{
    /**
     * Shared by every instance for copying request and response bodies in 10000-byte chunks; any
     * use must hold bufferLock, so concurrent transfers take turns.
     */
    public static byte[] buffer = new byte[10000];
    public static final Object bufferLock = new Object();
    public static HostnameVerifier ALLOW_ALL_VERIFIER = new HostnameVerifier()
    {
        @Override
        @SuppressLint("BadHostnameVerifier")
        public boolean verify(String hostname, SSLSession session)
        {
            return true;
        }
    };

    /**
     * One TLS setup reused across requests that share the same certificate and revocation options;
     * lastUsed drives cache eviction, and handle points at the native request currently using it,
     * or is 0 between requests.
     */
    public static class SslConfig
    {
        public SSLSocketFactory socketFactory;
        public HostnameVerifier hostnameVerifier;
        public long lastUsed;
        public long handle;

        /**
         * Passes the current handle along, so the choice only reaches a live native request while
         * sendRequest has attached it.
         */
        public int chooseClientCertificate(byte[][] certificates)
        {
            return NativeChooseClientCertificate(handle, certificates);
        }
    }
    public static native int NativeChooseClientCertificate(long handle, byte[][] certificates);

    /**
     * Keyed by computeCacheKey's digest of the certificate and revocation options; every access
     * synchronizes on the map itself.
     */
    public static Map<String, SslConfig> sslCache = new HashMap<String, SslConfig>();

    /**
     * Parsed NTLM challenge message from a WWW-Authenticate header: the eight-byte server
     * challenge plus the target-info attributes that createNtlmAuthMessage echoes back.
     */
    public static class Challenge
    {
        public long serverChallenge;
        public Attributes attributes = new Attributes();

        /**
         * Reads the fixed header in order with the little-endian helpers, so each read advances
         * the stream. A wrong signature or a message type other than 2 throws IOException, which
         * sendRequest reports as an error. The target-info block is parsed from its own offset in
         * the original array, not from the stream position.
         */
        public Challenge(byte[] message) throws IOException
        {
            InputStream input = new ByteArrayInputStream(message);
            long signature = readLong(input);
            if (signature != 0x005053534D4C544EL || readInt(input) != 2)
                throw new IOException();

            int targetNameLen = readShort(input);
            readShort(input); // target name max length
            int targetNameOffset = readInt(input);
            if (targetNameLen > 0)
                new String(message, targetNameOffset, targetNameLen, "UTF-16LE");

            int flags = readInt(input);
            serverChallenge = readLong(input);
            readLong(input); // reserved
            int targetInfoOffset = 0;
            // The target-info length, max length and offset fields are present, and read, only
            // when this flag bit is set; otherwise no attributes are parsed and all of them stay
            // null.
            if ((flags & 0x800000) != 0)
            {
                readShort(input); // target info length
                readShort(input); // target info max length
                targetInfoOffset = readInt(input);
            }
            if ((flags & 0x2000000) != 0)
            {
                readLong(input); // version
            }
            if ((flags & 0x800000) != 0)
            {
                ByteArrayInputStream targetInfoInput = new ByteArrayInputStream(message, targetInfoOffset, message.length - targetInfoOffset);
                attributes.readFrom(targetInfoInput);
            }
        }
    }

    /**
     * Key/value list indexed by key number 1 to 10, with index 0 unused. Keys 1-5 and 9 hold
     * strings, 6 an Integer, 7 a Long, and 8 and 10 raw bytes; readFrom and writeTo use the same
     * key-to-type mapping.
     */
    public static class Attributes
    {
        public Object[] data = new Object[11];

        /**
         * Returns 0 for an absent key; a present key must hold a Long or the cast throws
         * ClassCastException.
         */
        public long getLong(int key)
        {
            return data[key] == null ? 0 : (Long)data[key];
        }

        public void putString(int key, String str)
        {
            data[key] = str;
        }

        public void putLong(int key, long value)
        {
            data[key] = value;
        }

        public String getString(int key)
        {
            return (String)data[key];
        }

        /**
         * Writes each non-null entry in key order as a two-byte key, a two-byte length and the
         * value, with strings in UTF-16LE; for example key 2 with "AB" becomes 02 00 04 00 41 00
         * 42 00. The closing four zero bytes form key 0 with length 0, which is what readFrom
         * stops on.
         */
        public void writeTo(OutputStream output) throws IOException
        {
            for (int i = 0; i < data.length; i++)
                if (data[i] != null)
                {
                    writeShort(output, i);
                    switch (i)
                    {
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 9:
                            byte[] text = ((String)data[i]).getBytes("UTF-16LE");
                            writeShort(output, text.length);
                            output.write(text);
                            break;
                        case 7:
                            writeShort(output, 8);
                            writeLong(output, (Long)data[i]);
                            break;
                        case 6:
                            writeShort(output, 4);
                            writeInt(output, (Integer)data[i]);
                            break;
                        case 8:
                        case 10:
                            writeShort(output, ((byte[])data[i]).length);
                            output.write((byte[])data[i]);
                            break;
                    }
                }
            // end of list
            writeInt(output, 0);
        }

        /**
         * Reads key/length/value entries until key 0; values of keys outside 1 to 10 are read and
         * dropped because no case stores them. A stream that ends before the terminator makes
         * readShort throw IOException.
         */
        public void readFrom(InputStream input) throws IOException
        {
            for (;;)
            {
                int key = readShort(input);
                if (key == 0)
                    break;

                int valueLen = readShort(input);
                byte[] valueData = new byte[valueLen];
                input.read(valueData);

                switch (key)
                {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 9:
                        data[key] = new String(valueData, "UTF-16LE");
                        break;
                    // Little-endian order is set before decoding because ByteBuffer defaults to
                    // big-endian; a value shorter than 8 bytes makes getLong throw.
                    case 7:
                        ByteBuffer buffer = ByteBuffer.wrap(valueData);
                        buffer.order(ByteOrder.LITTLE_ENDIAN);
                        data[key] = buffer.getLong();
                        break;
                    case 6:
                        buffer = ByteBuffer.wrap(valueData);
                        buffer.order(ByteOrder.LITTLE_ENDIAN);
                        data[key] = buffer.getInt();
                        break;
                    case 8:
                    case 10:
                        data[key] = valueData;
                        break;
                }
            }
        }

        /**
         * Serialises into a fresh buffer, terminator included, so the list can be embedded inside
         * the NTLMv2 blob.
         */
        public byte[] toBytes() throws IOException
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            writeTo(bytes);
            return bytes.toByteArray();
        }
    }

    /**
     * Little-endian, so bytes 0x34 then 0x12 give 0x1234; end of stream on either byte throws
     * IOException rather than returning a value built from -1.
     */
    public static int readShort(InputStream input) throws IOException
    {
        int low = input.read();
        int high = input.read();
        if (low == -1 || high == -1)
            throw new IOException();
        return low | (high << 8);
    }

    /**
     * Combines two little-endian shorts; a high half of 0x8000 or more yields a negative int,
     * which readLong masks.
     */
    public static int readInt(InputStream input) throws IOException
    {
        int low = readShort(input);
        int high = readShort(input);
        return low | (high << 16);
    }

    public static long readLong(InputStream input) throws IOException
    {
        // Masking stops a negative low half from sign-extending into the upper 32 bits; without
        // it, a low half of 0xFFFFFFFF would make the whole result -1 | (high << 32) = -1.
        long low = readInt(input) & 0xFFFFFFFFL;
        long high = readInt(input);
        return low | (high << 32);
    }

    /**
     * Writes only the low 16 bits, low byte first; higher bits are dropped, so values of 65536 or
     * more wrap.
     */
    public static void writeShort(OutputStream output, int value) throws IOException
    {
        output.write(value & 0xFF);
        output.write((value >> 8) & 0xFF);
    }

    /**
     * The short casts keep 16 bits each, and writeShort masks with 0xFF, so the sign of each short
     * does not matter.
     */
    public static void writeInt(OutputStream output, int value) throws IOException
    {
        short low = (short)(value & 0xFFFF);
        short high = (short)((value >> 16) & 0xFFFF);
        writeShort(output, low);
        writeShort(output, high);
    }

    public static void writeLong(OutputStream output, long value) throws IOException
    {
        int low = (int)(value & 0xFFFFFFFF);
        int high = (int)((value >> 32) & 0xFFFFFFFF);
        writeInt(output, low);
        writeInt(output, high);
    }

    /**
     * Writes no length prefix or terminator; callers supply lengths separately.
     */
    public static void writeString(OutputStream output, String value) throws IOException
    {
        output.write(value.getBytes("UTF-16LE"));
    }

    /**
     * Drops every cached TLS configuration, so the next HTTPS request builds a new one.
     */
    public static void clearSslCache()
    {
        synchronized (sslCache)
        {
            sslCache.clear();
        }
    }

    /**
     * Native request identifier passed to every native callback.
     */
    public long handle;
    /**
     * Bitmask of schemes native code allows, as tested in handleAuthChallenge: 0x01 Basic, bits in
     * 0x84 Negotiate, bits in 0x48 NTLM.
     */
    public int authFlags;
    /**
     * Scheme in use: 0 means none chosen yet, 1 means Basic, and any other value is a subset of
     * authFlags; addAuthorizationHeader treats any bit of 0xCC (0x84 | 0x48) as Negotiate or NTLM.
     */
    public int authState;
    /**
     * Redirects left to follow: 0 stops following, a positive count is decremented per redirect,
     * and a negative value never reaches 0, so redirects are followed without limit.
     */
    public int redirects;
    /**
     * Milliseconds for both the connect and read timeouts; 0 or less selects the 300000 ms (five
     * minute) default.
     */
    public int timeout;
    public String user;
    public String password;
    public String method;
    /**
     * Either a ByteArrayInputStream from setBody or a native file stream; followRedirect rewinds
     * it with reset before each retry.
     */
    public InputStream body;
    /**
     * Null after a failed open or after closeConnection; the public entry points check it and do
     * nothing when it is null.
     */
    public HttpURLConnection connection;
    /**
     * Flat list of alternating names and values, so entry i is a name and entry i + 1 its value;
     * it is reapplied to each new connection.
     */
    public List<String> headers = new ArrayList<String>(5 * 2);

    /**
     * The count is recorded only when a connection is open, so a call after a failed constructor
     * leaves redirects at 0.
     */
    @Keep
    public void setRedirectsNum(int redirectsNum)
    {
        if (connection != null)
        {
            connection.setInstanceFollowRedirects(redirectsNum != 0);
            redirects = redirectsNum;
        }
    }

    @Keep
    public void setTimeout(int timeout)
    {
        this.timeout = timeout;
    }

    /**
     * The next sendRequest uses these values; a non-zero authState sends credentials on the first
     * attempt without waiting for a 401.
     */
    @Keep
    public void setAuth(int authFlags, int authState, String user, String password)
    {
        this.authFlags = authFlags;
        this.authState = authState;
        this.user = user;
        this.password = password;
    }

    /**
     * challenge[0] comes from handleAuthChallenge. Null means no server challenge has arrived yet,
     * so the Negotiate/NTLM path sends the initial negotiate message; a Challenge means the reply
     * is built instead. Any bit of 0x84 picks the Negotiate scheme name, so authState 0x08 gives
     * NTLM. Basic encodes user:pass with the platform default charset. A failure while building a
     * message is printed, and the request then goes out without the header.
     */
    public final void addAuthorizationHeader(Object[] challenge)
    {
        if (user == null || user.isEmpty() || authState == 0)
            return;

        String pass = password != null ? password : "";
        if (authState == 1)
            // Basic authentication
            connection.addRequestProperty("Authorization", "Basic " + Base64.encodeToString((user + ":" + pass).getBytes(), Base64.NO_WRAP));
        else if ((authState & 0xCC) != 0)
        {
            // Negotiate or NTLM authentication
            String scheme = (authState & 0x84) != 0 ? "Negotiate" : "NTLM";
            try
            {
                byte[] message = challenge[0] == null ? buildNegotiateMessage() : createNtlmAuthMessage((Challenge)challenge[0]);
                connection.addRequestProperty("Authorization", scheme + " " + Base64.encodeToString(message, Base64.NO_WRAP));
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Concatenates the arguments in wire format according to their boxed type: byte[] as is, Short
     * as 2 bytes, Integer as 4, Long as 8 (all little-endian), and String as UTF-16LE; any other
     * type throws RuntimeException. Java boxes a plain int literal as Integer, so callers cast to
     * short wherever a two-byte field is needed.
     */
    public static byte[] buildMessage(Object... args)
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try
        {
            for (Object arg : args)
            {
                if (arg instanceof byte[])
                    bytes.write((byte[])arg);
                else if (arg instanceof Short)
                    writeShort(bytes, (Short)arg);
                else if (arg instanceof Integer)
                    writeInt(bytes, (Integer)arg);
                else if (arg instanceof Long)
                    writeLong(bytes, (Long)arg);
                else if (arg instanceof String)
                    writeString(bytes, (String)arg);
                else
                    throw new RuntimeException();
            }
            bytes.close();
        }
        catch (IOException e)
        {
            // Impossible
        }
        return bytes.toByteArray();
    }

    /**
     * An 8-byte signature, message type 1 as four bytes, a four-byte flags value and two zero
     * eight-byte fields: 8 + 4 + 4 + 8 + 8 = 32 bytes.
     */
    public static byte[] buildNegotiateMessage()
    {
        return buildMessage(0x005053534D4C544EL, 1, 0x88207, 0L, 0L);
    }

    public static native void NativeCalcMD4(byte[] source, byte[] destination);

    /**
     * Builds the NTLMv2 reply (message type 3) from the stored user and password and the parsed
     * server challenge, using a fresh random eight-byte client challenge each time.
     */
    public final byte[] createNtlmAuthMessage(Challenge challenge) throws IOException, InvalidKeyException, NoSuchAlgorithmException
    {
        SecureRandom random = new SecureRandom();
        byte[] clientChallenge = new byte[8];
        random.nextBytes(clientChallenge);

        String domain = challenge.attributes.getString(2);
        String user = this.user;

        // "DOM\bob" gives domain "DOM" and user "bob", and "bob@corp" gives domain "CORP" and user
        // "bob"; otherwise the domain comes from the challenge's attribute 2. The backslash is
        // checked first, and for @ the last occurrence is used.
        int index = user.indexOf('\\');
        if (index != -1)
        {
            domain = user.substring(0, index).toUpperCase();
            user = user.substring(index + 1);
        }
        else if ((index = user.lastIndexOf('@')) != -1)
        {
            domain = user.substring(index + 1).toUpperCase();
            user = user.substring(0, index);
        }

        // The MD4 digest of the UTF-16LE password, computed natively into the 16-byte array, keys
        // an HMAC-MD5 over the upper-cased user followed by the domain.
        byte[] key = new byte[16];
        NativeCalcMD4(password.getBytes("UTF-16LE"), key);
        Mac mac = Mac.getInstance("HmacMD5");
        mac.init(new SecretKeySpec(key, mac.getAlgorithm()));
        byte[] ntlmv2Hash = mac.doFinal((user.toUpperCase() + domain).getBytes("UTF-16LE"));

        // The NTLMv2 hash from the previous step now keys both the NT and LM response HMACs.
        mac.init(new SecretKeySpec(ntlmv2Hash, mac.getAlgorithm()));
        // Adds a fixed millisecond offset, then multiplies by 10000 to convert milliseconds into
        // 100-nanosecond units; the result goes into the blob as an eight-byte value.
        long timestamp = ((System.currentTimeMillis() + 11644473600000L) * 10000);
        // Only keys 1 to 5 and 7 are copied from the server's attributes; null strings are skipped
        // by writeTo, while key 7 is always written, as 0 when the server sent none.
        Attributes targetInfo = new Attributes();
        targetInfo.putString(3, challenge.attributes.getString(3));
        targetInfo.putString(4, challenge.attributes.getString(4));
        targetInfo.putString(1, challenge.attributes.getString(1));
        targetInfo.putString(2, challenge.attributes.getString(2));
        targetInfo.putString(5, challenge.attributes.getString(5));
        targetInfo.putLong(7, challenge.attributes.getLong(7));
        // Blob layout: 4-byte 0x101, 4 zero bytes, the timestamp, the client challenge, 4 zero
        // bytes, the attribute list, then 4 zero bytes. The NT response is the HMAC of server
        // challenge plus blob, followed by the blob itself.
        byte[] blob = buildMessage(0x101, 0, timestamp, clientChallenge, 0, targetInfo.toBytes(), 0);
        byte[] ntResponse = buildMessage(mac.doFinal(buildMessage(challenge.serverChallenge, blob)), blob);

        mac.reset();
        // The LM response is the 16-byte HMAC of server challenge plus client challenge, followed
        // by the 8-byte client challenge: 24 bytes in all.
        byte[] lmResponse = buildMessage(mac.doFinal(buildMessage(challenge.serverChallenge, clientChallenge)), clientChallenge);

        byte[] domainData = domain.getBytes("UTF-16LE");
        byte[] userData = user.getBytes("UTF-16LE");
        byte[] workstationData = "WORKSTATION".getBytes("UTF-16LE");
        // 8 + 4 + 6 * 8 + 4 = 64, so the payload starts at offset 64.
        int headerLength =
            8 + // "NTLMSSP\0"
            4 + // message type
            8 + // lmResponse-info
            8 + // ntResponse-info
            8 + // domain-info
            8 + // user-info
            8 + // workstationData-info
            8 + // encrypted-session-key-info
            4; // flags
        // Each field descriptor is a length, a max length, then a payload offset, and the offsets
        // accumulate in payload order: lmResponse sits at 64 and, being 24 bytes long, puts
        // ntResponse at 88. The 0L supplies the eight zero bytes of the session-key descriptor,
        // and the flags follow it.
        return buildMessage(
            0x005053534D4C544EL, 3,
            (short)lmResponse.length, (short)lmResponse.length, headerLength,
            (short)ntResponse.length, (short)ntResponse.length, headerLength + lmResponse.length,
            (short)domainData.length, (short)domainData.length, headerLength + lmResponse.length + ntResponse.length,
            (short)userData.length, (short)userData.length, headerLength + lmResponse.length + ntResponse.length + domainData.length,
            (short)workstationData.length, (short)workstationData.length, headerLength + lmResponse.length + ntResponse.length + domainData.length + userData.length,
            0L, 0x88205,
            lmResponse, ntResponse, domainData, userData, workstationData);
    }

    /**
     * Builds a TLS context from an optional client certificate and password plus extra trusted
     * certificates; supplying certs forces checkRevocationOfCert on. The SslConfig is passed to
     * ClientKeyManager before its socket factory is set, and the trust manager receives the key
     * manager's key store.
     */
    public final SslConfig createSslConfig(byte[] certData, String certPass, boolean checkNoRevocationAvailable, boolean checkRevocationOfCert, byte[][] certs) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException
    {
        SslConfig sslConfig = new SslConfig();
        if (certs != null)
            checkRevocationOfCert = true;

        if (!checkRevocationOfCert)
            sslConfig.hostnameVerifier = ALLOW_ALL_VERIFIER;

        SSLContext sslContext = SSLContext.getInstance("TLS");
        ClientKeyManager keyManager = new ClientKeyManager(certData, certPass, checkNoRevocationAvailable, sslConfig);
        CompositeTrustManager trustManager = new CompositeTrustManager(certs, checkRevocationOfCert, keyManager.getKeyStore());
        sslContext.init(new KeyManager[] {keyManager}, new TrustManager[] {trustManager}, null);
        sslConfig.socketFactory = sslContext.getSocketFactory();
        // On API 16 to 20 the factory is wrapped in TlsSocketFactory; other levels use the
        // context's factory directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            sslConfig.socketFactory = new TlsSocketFactory(sslConfig.socketFactory);
        }
        return sslConfig;
    }

    /**
     * Removes all WebView cookies; if CookieManager cannot be obtained, the method returns
     * quietly.
     */
    @Keep
    public static void clearCookies()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
        {
            CookieManager manager;
            try
            {
                manager = CookieManager.getInstance();
            }
            catch (Throwable t)
            {
                // WebView may be unavailable
                return;
            }
            try
            {
                // removeAllCookies and flush are looked up by reflection and any failure is
                // ignored; the empty callback only satisfies the required argument.
                CookieManager.class.getMethod("removeAllCookies", ValueCallback.class)
                .invoke(manager, new ValueCallback<Boolean>()
                {
                    @Override
                    public void onReceiveValue(Boolean value) {}
                });
                CookieManager.class.getMethod("flush").invoke(manager);
            }
            catch (Exception ignored) {}
        }
        else
        {
            // Older API levels need a CookieSyncManager created from App.sActivity before
            // CookieManager is used, and a sync afterwards to persist the removal.
            CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(App.sActivity);
            cookieSyncManager.startSync();
            CookieManager cookieManager;
            try
            {
                cookieManager = CookieManager.getInstance();
            }
            catch (Throwable e)
            {
                // WebView may be unavailable
                return;
            }
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncManager.stopSync();
            cookieSyncManager.sync();
        }
    }

    @Keep
    public static HTTPConnectionImpl create(long handle, String url, String method)
    {
        return new HTTPConnectionImpl(handle, url, method);
    }

    /**
     * A failed open is reported to native code at once and leaves connection null, so the other
     * entry points become no-ops.
     */
    public HTTPConnectionImpl(final long handle, String url, String method)
    {
        Utils.logQuietly("HTTPConnectionImpl( " + url + ", " + method + " )");
        this.handle = handle;
        try
        {
            this.method = method;
            openConnection(url);
        }
        catch (final Exception ex)
        {
            reportError(ex);
        }
    }

    /**
     * A null body leaves the request without output; a byte array is wrapped so that
     * followRedirect can rewind it for retries.
     */
    @Keep
    public void setBody(byte[] body)
    {
        if (connection != null)
        {
            if (body != null)
            {
                this.body = new ByteArrayInputStream(body);
                connection.setDoOutput(true);
                setContentLength(body.length);
            }
        }
    }

    @Keep
    public void setBodyFromFile(NativeFileInputStream stream, long contentLength)
    {
        if (connection != null)
        {
            this.body = stream;
            connection.setDoOutput(true);
            setContentLength(contentLength);
        }
    }

    /**
     * Bodies under 1024 bytes keep the platform's default buffering, and larger ones stream with a
     * fixed Content-Length. From API 19 the long overload is reached by reflection, and a failure
     * there leaves default buffering; earlier levels cast the size to int.
     */
    public final void setContentLength(long sizeInBytes)
    {
        if (sizeInBytes >= 1024)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            {
                try
                {
                    // the long overload is called through reflection
                    HttpURLConnection.class.getMethod("setFixedLengthStreamingMode", long.class)
                    .invoke(connection, sizeInBytes);
                }
                catch (Throwable ignored) { }
            }
            else
            {
                connection.setFixedLengthStreamingMode((int)sizeInBytes);
            }
        }
    }

    /**
     * The inner loop repeats while handleAuthChallenge wants another attempt at the same URL. The
     * outer loop repeats once per followed redirect and starts with a fresh challenge slot, so
     * authentication restarts at the new location. Only after both loops settle are the status,
     * headers and body reported, in that order. The finally block detaches the handle from the
     * shared config and closes the connection.
     */
    @Keep
    public void sendRequest(byte[] certData, String certPass, boolean checkNoRevocationAvailable, boolean checkRevocationOfCert, byte[][] certs)
    {
        if (connection != null)
        {
            SslConfig sslConfig = null;
            try
            {
                do
                {
                    // Between attempts at one URL this holds null, this instance (Basic already
                    // retried once) or a parsed Challenge.
                    Object[] challenge = new Object[1];
                    do
                    {
                        applyRequestSettings();
                        addAuthorizationHeader(challenge);
                        sslConfig = configureSsl(certData, certPass, checkNoRevocationAvailable, checkRevocationOfCert, certs);
                        // Attaches this request's handle to the shared cached config so
                        // client-certificate selection reaches the right native request during the
                        // handshake.
                        if (sslConfig != null)
                            sslConfig.handle = handle;

                        copyRequestBody();
                    }
                    while (handleAuthChallenge(challenge));
                }
                while (handleRedirect());

                int resultCode = connection.getResponseCode();
                reportResultStatus(resultCode);
                forwardResponseHeaders();
                readResponseBody(resultCode);
            }
            catch (final Exception ex)
            {
                reportError(ex);
            }
            finally
            {
                if (sslConfig != null)
                    sslConfig.handle = 0;

                closeConnection();
            }
        }
    }

    /**
     * Runs on each fresh connection, since every retry reopens; headers are therefore added once
     * per connection, not accumulated.
     */
    public final void applyRequestSettings() throws ProtocolException
    {
        connection.setRequestMethod(method);

        connection.setConnectTimeout(timeout > 0 ? timeout : 300000);
        connection.setReadTimeout(timeout > 0 ? timeout : 300000);

        // Disable keep-alive on these API levels
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2)
            connection.setRequestProperty("Connection", "Close");

        if (headers.size() > 0)
            for (int i = 0; i < headers.size(); i += 2)
                connection.addRequestProperty(headers.get(i), headers.get(i + 1));
    }

    /**
     * Plain HTTP returns null, which sendRequest treats as having no TLS configuration to track.
     */
    public final SslConfig configureSsl(byte[] certData, String certPass, boolean checkNoRevocationAvailable, boolean checkRevocationOfCert, byte[][] certs) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException
    {
        SslConfig sslConfig = null;
        if (connection instanceof HttpsURLConnection)
        {
            sslConfig = getCachedSslConfig(certData, certPass, checkNoRevocationAvailable, checkRevocationOfCert, certs);
            HttpsURLConnection httpsConnection = (HttpsURLConnection)connection;
            if (sslConfig.hostnameVerifier != null)
                httpsConnection.setHostnameVerifier(sslConfig.hostnameVerifier);

            httpsConnection.setSSLSocketFactory(sslConfig.socketFactory);
        }
        return sslConfig;
    }

    /**
     * Copies only when a body was set and output is enabled, holding the shared buffer for the
     * whole copy. The output stream is closed even when copying fails, and close errors are
     * ignored so the original exception propagates.
     */
    public final void copyRequestBody() throws IOException
    {
        if (body != null && connection.getDoOutput())
        {
            OutputStream output = null;
            try
            {
                output = connection.getOutputStream();
                synchronized (bufferLock)
                {
                    for (;;)
                    {
                        int readCount = body.read(buffer);
                        if (readCount == -1)
                            break;

                        output.write(buffer, 0, readCount);
                    }
                    output.flush();
                }
            }
            finally
            {
                if (output != null)
                {
                    try
                    {
                        output.close();
                    }
                    catch (IOException ignored) {}
                }
            }
        }
    }

    /**
     * Sends each header value as a separate "Name: value" line, so a header with two values
     * produces two callbacks.
     */
    public final void forwardResponseHeaders()
    {
        Map<String, List<String>> fields = connection.getHeaderFields();
        if (fields.size() > 0)
            for (String name : fields.keySet())
                for (String value : fields.get(name))
                    addResponseHeader(name + ": " + value);
    }

    /**
     * For a 2xx status, a failed input stream is rethrown; for other statuses the error stream is
     * read instead, and it may be null when there is no body. Reading stops early when
     * NativeWriteResult returns false.
     */
    public final void readResponseBody(int resultCode) throws IOException
    {
        InputStream input = null;
        try
        {
            try
            {
                input = connection.getInputStream();
            }
            catch (IOException ex)
            {
                if (resultCode >= HttpURLConnection.HTTP_OK && resultCode < HttpURLConnection.HTTP_MULT_CHOICE)
                    throw ex;
                else
                    input = connection.getErrorStream();
            }

            if (input != null)
                synchronized (bufferLock)
                {
                    for (;;)
                    {
                        int readCount = input.read(buffer);
                        if (readCount == -1)
                            break;

                        if (!NativeWriteResult(handle, buffer, readCount))
                            break;
                    }
                }
        }
        finally
        {
            if (input != null)
            {
                try
                {
                    input.close();
                }
                catch (IOException ignored) {}
            }
        }
    }

    /**
     * Finds or builds the config under the map lock and stamps it with the current time. It then
     * removes every entry not used within 30 * 60000 = 1800000 ms of that time; the entry being
     * returned has a difference of 0 and always survives.
     */
    public final SslConfig getCachedSslConfig(byte[] certData, String certPass, boolean checkNoRevocationAvailable, boolean checkRevocationOfCert, byte[][] certs)
        throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException
    {
        String key = computeCacheKey(certData, certPass, checkNoRevocationAvailable, checkRevocationOfCert, certs);
        assert key != null;
        synchronized (sslCache)
        {
            SslConfig sslConfig = sslCache.get(key);
            if (sslConfig == null)
                sslCache.put(key, sslConfig = createSslConfig(certData, certPass, checkNoRevocationAvailable, checkRevocationOfCert, certs));
            sslConfig.lastUsed = System.currentTimeMillis();
            for (Iterator<Map.Entry<String, SslConfig>> i = sslCache.entrySet().iterator(); i.hasNext(); )
                if (sslConfig.lastUsed - i.next().getValue().lastUsed > 30 * 60000)
                    i.remove();
            return sslConfig;
        }
    }

    /**
     * MD5 over the certificate bytes, the UTF-8 password, one byte per flag and each non-null
     * trusted certificate, Base64-encoded; null parts add nothing to the digest.
     */
    public static String computeCacheKey(byte[] certData, String certPass, boolean checkNoRevocationAvailable, boolean checkRevocationOfCert, byte[][] certs) throws NoSuchAlgorithmException
    {
        try
        {
            MessageDigest md = MessageDigest.getInstance("MD5");
            if (certData != null)
                md.update(certData);
            if (certPass != null)
                md.update(certPass.getBytes("UTF-8"));
            md.update((byte)(checkNoRevocationAvailable ? 1 : 0));
            md.update((byte)(checkRevocationOfCert ? 1 : 0));
            if (certs != null)
                for (byte[] cert : certs)
                    if (cert != null)
                        md.update(cert);
            return Base64.encodeToString(md.digest(), Base64.NO_WRAP);
        }
        catch (UnsupportedEncodingException e)
        {
            return null;
        }
    }

    /**
     * Returns true when the request should be resent to the same URL. On a 401 with no scheme yet,
     * it picks the first WWW-Authenticate scheme that authFlags allows, in header order, and tells
     * native code. Basic retries once with credentials. Negotiate/NTLM retries once to send the
     * negotiate message, then on the next 401 decodes the server challenge and retries with the
     * reply.
     */
    public final boolean handleAuthChallenge(Object[] challenge) throws IOException
    {
        if (connection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED && authFlags != 0)
        {
            boolean newChallenge = false;
            if (authState == 0)
            {
                newChallenge = true;
                for (String wwwAuth : connection.getHeaderFields().get("WWW-Authenticate"))
                {
                    int index = wwwAuth.indexOf(' ');
                    if (index >= 0)
                        wwwAuth = wwwAuth.substring(0, index);

                    // Negotiate keeps the 0x84 bits of authFlags and NTLM the 0x48 bits; for
                    // example, authFlags 0xCC with an "NTLM" header gives authState 0x48.
                    if (wwwAuth.equals("Negotiate") && (authFlags & 0x84) != 0)
                        authState = authFlags & 0x84;
                    else if (wwwAuth.equals("NTLM") && (authFlags & 0x48) != 0)
                        authState = authFlags & 0x48;
                    else if (wwwAuth.equals("Basic") && (authFlags & 0x01) != 0)
                        authState = 1;
                    else
                        continue;

                    NativeSetEffectiveAuth(handle, authState);
                    break;
                }
            }

            if (authState != 0 && user != null && !user.isEmpty())
            {
                if (authState == 1)
                {
                    // If authState was preset through setAuth, newChallenge is false, so the first
                    // Basic 401 is final.
                    if (newChallenge && challenge[0] == null)
                    {
                        followRedirect(connection.getURL().toString());
                        challenge[0] = this;
                        return true;
                    }

                    challenge[0] = this;
                    return false;
                }

                if (newChallenge)
                {
                    followRedirect(connection.getURL().toString());
                    return true;
                }
                else
                {
                    // Only the first WWW-Authenticate value is decoded; a bare scheme name ends
                    // the handshake, and the 401 becomes the result.
                    String wwwAuth = connection.getHeaderField("WWW-Authenticate");
                    int index = wwwAuth.indexOf(' ');
                    if (index == -1) // no challenge data
                        return false;

                    // Decode the challenge
                    byte[] challengeData = Base64.decode(wwwAuth.substring(index + 1), Base64.DEFAULT);
                    challenge[0] = new Challenge(challengeData);
                    followRedirect(connection.getURL().toString());
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Drains and closes the current response, then opens url afresh; it serves both redirects and
     * authentication retries to the same URL. The body is rewound and its length is recomputed
     * from available().
     */
    public final void followRedirect(String url) throws IOException
    {
        int resultCode = connection.getResponseCode();
        InputStream input = null;

        try
        {
            try
            {
                input = connection.getInputStream();
            }
            catch (IOException ex)
            {
                // For a 2xx status, a failed input stream leaves input null, which skips draining
                // instead of throwing.
                if (resultCode < HttpURLConnection.HTTP_OK || resultCode >= HttpURLConnection.HTTP_MULT_CHOICE)
                    input = connection.getErrorStream();
            }

            if (input != null)
            {
                synchronized (bufferLock)
                {
                    while (input.read(buffer) != -1);
                }
            }
        }
        finally
        {
            if (input != null)
            {
                try { input.close(); }
                catch (IOException ignored) {}
            }
        }

        closeConnection();
        openConnection(url);

        if (body != null)
        {
            connection.setDoOutput(true);
            body.reset();
            setContentLength(body.available());
        }
    }

    /**
     * Handles only 301 and 302; Location may be relative and is resolved against the current URL.
     * With redirects at 0, the 3xx becomes the final result.
     */
    public final boolean handleRedirect() throws IOException
    {
        if (redirects != 0 && (connection.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM || connection.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP))
        {
            String location = connection.getHeaderField("Location");
            if (location != null && location.length() > 0)
            {
                followRedirect(new URL(connection.getURL(), location).toString());
                if (redirects > 0)
                    redirects--;
                return true;
            }
        }
        return false;
    }

    /**
     * setDefaultUseCaches also changes the default for connections opened afterwards.
     */
    public void openConnection(String url) throws IOException
    {
        connection = (HttpURLConnection)new URL(url).openConnection();

        connection.setDefaultUseCaches(false);
        connection.setUseCaches(false);
        connection.setInstanceFollowRedirects(false); // setRedirectsNum lets the platform follow them; a change of protocol is followed manually
        connection.setDoInput(true);
    }

    /**
     * Clears the field after disconnecting, so a second call does nothing.
     */
    public final void closeConnection()
    {
        if (connection != null)
        {
            connection.disconnect();
            connection = null;
        }
    }

    @Keep
    public void addRequestHeader(String key, String value)
    {
        headers.add(key);
        headers.add(value);
    }

    public static native void NativeResultStatus(long handle, int statusCode);

    public final void reportResultStatus(int statusCode)
    {
        NativeResultStatus(handle, statusCode);
    }

    public static native boolean NativeWriteResult(long handle, byte[] data, int size);
    public static native void NativeError(long handle, String message, int code);
    public static native void NativeAddResponseHeader(long handle, String header);
    public static native void NativeSetEffectiveAuth(long handle, int code);

    /**
     * The message falls back from the localized message to the message to toString, so native code
     * always gets non-null text. Code 28 is sent for any InterruptedIOException, 7 for
     * ConnectException or UnknownHostException, and 90 for everything else.
     */
    public final void reportError(final Exception ex)
    {
        Utils.logMessage(this + ".onError( " + ex + " )");
        String error = ex.getLocalizedMessage();
        if (error == null)
            error = ex.getMessage();
        if (error == null)
            error = ex.toString();

        int errorCode = 90;
        if (ex instanceof InterruptedIOException)
            errorCode = 28;
        else if (ex instanceof ConnectException || ex instanceof UnknownHostException)
            errorCode = 7;

        NativeError(handle, error, errorCode);
    }

    public final void addResponseHeader(String header)
    {
        NativeAddResponseHeader(handle, header);
    }
}
