/*
 * Adapts a native file handle to java.io.OutputStream: every write, flush, size query and jump
 * passes the stored handle to a static native method, and a handle of 0 marks the stream as
 * detached. close releases the native side at most once, because it zeroes the handle afterwards
 * and a second call finds 0.
 */
package com.e1c.mobile;

import android.support.annotation.Keep;

import java.io.OutputStream;

public class NativeFileOutputStream extends OutputStream
{
    /**
     * Raw native handle, set by the constructor and reset to 0 by detachNative or close. Only
     * close checks for 0; the other methods pass the value through unchanged.
     */
    public long nativeHandle;

    @Keep
    public NativeFileOutputStream(long nativeHandle)
    {
        this.nativeHandle = nativeHandle;
    }

    @Keep
    public void detachNative()
    {
        nativeHandle = 0;
    }

    public long getFileSize()
    {
        return NativeGetFileSize(nativeHandle);
    }
    public void jump(long offset)
    {
        NativeJump(nativeHandle, offset);
    }

    @Override
    public void close()
    {
        if (nativeHandle != 0)
        {
            NativeClose(nativeHandle);
            detachNative();
        }
    }

    @Override
    public void flush()
    {
        NativeFlush(nativeHandle);
    }


    @Override
    public void write(byte[] b)
    {
        // Offset 0 with the array length as count sends the whole array.
        NativeWrite(nativeHandle, b, b.length, 0, b.length);
    }

    @Override
    public void write(int b)
    {
        NativeWriteByte(nativeHandle, b);
    }

    @Override
    public void write(byte b[], int off, int len)
    {
        NativeWrite(nativeHandle, b, b.length, off, len);
    }

    public static native void NativeWriteByte(long nativeHandle, int b);
    public static native void NativeWrite(long nativeHandle, byte b[], int blen, int off, int len);
    public static native void NativeClose(long nativeHandle);
    public static native void NativeFlush(long nativeHandle);
    public static native long NativeGetFileSize(long nativeHandle);
    public static native void NativeJump(long nativeHandle, long offset);

}
