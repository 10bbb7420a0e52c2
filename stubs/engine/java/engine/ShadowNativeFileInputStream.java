// Stand-in for the native engine's files read through NativeFileInputStream (Engine.EngineFile).
package engine;

import com.e1c.mobile.NativeFileInputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NativeFileInputStream.class)
public class ShadowNativeFileInputStream {
    @Implementation
    protected static int NativeRead(long handle, byte[] b, int blen, int off, int len) {
        return Engine.file(handle).read(b, off, len);
    }

    @Implementation
    protected static void NativeClose(long handle) {
        Engine.record("NativeFileInputStream.NativeClose", handle);
        Engine.file(handle).closed = true;
    }

    @Implementation
    protected static long NativeGetFileSize(long handle) {
        return Engine.file(handle).size;
    }

    @Implementation
    protected static void NativeJump(long handle, long offset) {
        Engine.file(handle).position = (int) offset;
    }
}
