package com.e1c.mobile;

import android.support.annotation.Keep;

import java.io.InputStream;

/**
 * Reads a file that the engine holds open. The position is kept here as well, so that available()
 * gives the bytes left and reset() goes back to the start of the file (request bodies are sent
 * again on auth and redirect retries).
 */
public class NativeFileInputStream extends InputStream
{
    /**
     * Zero means no native file is attached; close() only calls NativeClose while this is
     * non-zero.
     */
    public long nativeHandle;
    public long position;

    @Keep
    public NativeFileInputStream(long nativeHandle)
    {
        this.nativeHandle = nativeHandle;
    }

    @Keep
    public void detachNative()
    {
        // Clears the handle without closing, so a later close() never calls NativeClose.
        nativeHandle = 0;
    }

    public long getFileSize()
    {
        return NativeGetFileSize(nativeHandle);
    }

    public void jump(long offset)
    {
        NativeJump(nativeHandle, offset);
        position = offset;
    }

    @Override
    public int read()
    {
        byte[] b = new byte[1];
        return read(b, 0, 1) == 1 ? (b[0] & 0xFF) : -1;
    }

    @Override
    public int read(byte b[], int off, int len)
    {
        if (len == 0)
            return 0;
        int count = NativeRead(nativeHandle, b, b.length, off, len);
        if (count > 0)
            position += count;
        return count;
    }

    @Override
    public int available()
    {
        return (int) Math.min(Integer.MAX_VALUE, Math.max(0, getFileSize() - position));
    }

    @Override
    public boolean markSupported()
    {
        return true;
    }

    /**
     * The mark is always the start of the file, whatever the read limit.
     */
    @Override
    public void mark(int readlimit)
    {
    }

    @Override
    public void reset()
    {
        jump(0);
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

    /**
     * Reads up to len bytes into b at off; returns the count read, or -1 at the end of the file.
     */
    public static native int NativeRead(long nativeHandle, byte b[], int blen, int off, int len);
    public static native void NativeClose(long nativeHandle);
    public static native long NativeGetFileSize(long nativeHandle);
    public static native void NativeJump(long nativeHandle, long offset);

}
