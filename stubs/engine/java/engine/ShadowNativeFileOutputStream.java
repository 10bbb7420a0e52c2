// Stand-in for the native engine's files written through NativeFileOutputStream: bytes and a
// position per handle (Engine.EngineFile).
package engine;

import com.e1c.mobile.NativeFileOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NativeFileOutputStream.class)
public class ShadowNativeFileOutputStream {
    @Implementation
    protected static void NativeWriteByte(long handle, int b) {
        Engine.file(handle).write(new byte[] {(byte) b}, 0, 1);
    }

    @Implementation
    protected static void NativeWrite(long handle, byte[] b, int blen, int off, int len) {
        Engine.file(handle).write(b, off, len);
    }

    @Implementation
    protected static void NativeClose(long handle) {
        Engine.record("NativeFileOutputStream.NativeClose", handle);
        Engine.file(handle).closed = true;
    }

    @Implementation
    protected static void NativeFlush(long handle) {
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
