// Stand-in for the native engine's side of an HTTP request: it records the status, each header, the
// body (a copy of each chunk), the error and the chosen auth scheme, answers which client certificate
// to use, and computes MD4 for NTLM.
package engine;

import com.e1c.mobile.HTTPConnectionImpl;

import org.bouncycastle.crypto.digests.MD4Digest;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

@Implements(HTTPConnectionImpl.class)
public class ShadowHTTPConnectionImpl {
    /** What NativeChooseClientCertificate answers: an index, -1 for none, -2 for the default choice. */
    public static int certificateChoice = 0;

    @Implementation
    protected static void NativeResultStatus(long handle, int statusCode) {
        Engine.record("HTTPConnectionImpl.NativeResultStatus", handle, statusCode);
    }

    @Implementation
    protected static void NativeAddResponseHeader(long handle, String header) {
        Engine.record("HTTPConnectionImpl.NativeAddResponseHeader", handle, header);
    }

    @Implementation
    protected static boolean NativeWriteResult(long handle, byte[] data, int size) {
        // The buffer is shared between requests, so the engine keeps a copy.
        Engine.record("HTTPConnectionImpl.NativeWriteResult", handle, Arrays.copyOf(data, size));
        return true;
    }

    @Implementation
    protected static void NativeError(long handle, String message, int code) {
        Engine.record("HTTPConnectionImpl.NativeError", handle, message, code);
    }

    @Implementation
    protected static void NativeSetEffectiveAuth(long handle, int code) {
        Engine.record("HTTPConnectionImpl.NativeSetEffectiveAuth", handle, code);
    }

    @Implementation
    protected static int NativeChooseClientCertificate(long handle, byte[][] certificates) {
        Engine.record("HTTPConnectionImpl.NativeChooseClientCertificate", handle, certificates.length);
        return certificateChoice;
    }

    @Implementation
    protected static void NativeCalcMD4(byte[] source, byte[] destination) {
        MD4Digest md4 = new MD4Digest();
        md4.update(source, 0, source.length);
        md4.doFinal(destination, 0);
    }

    /** The body the engine received for that request, joined from its chunks. */
    public static byte[] body(long handle) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (Object[] call : Engine.calls("HTTPConnectionImpl.NativeWriteResult")) {
            if ((Long) call[0] == handle) {
                body.writeBytes((byte[]) call[1]);
            }
        }
        return body.toByteArray();
    }
}
