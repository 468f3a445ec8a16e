package com.syrafen.lhdclib;

/**
 * Fixed-size FIFO of bytes, safe to use from several threads. Bytes that don't fit are dropped.
 */
public class ByteRingBuffer {
    private final byte[] mBuffer;
    private int mStart;
    private int mUsed;

    public ByteRingBuffer(int capacity) {
        mBuffer = new byte[capacity];
    }

    public synchronized int getUsed() {
        return mUsed;
    }

    /**
     * Appends as much of data as there is room for and returns how many bytes were taken.
     */
    public synchronized int write(byte[] data) {
        int n = Math.min(data.length, mBuffer.length - mUsed);
        int end = (mStart + mUsed) % mBuffer.length;
        int first = Math.min(n, mBuffer.length - end);
        System.arraycopy(data, 0, mBuffer, end, first);
        System.arraycopy(data, first, mBuffer, 0, n - first);
        mUsed += n;
        return n;
    }

    /**
     * Moves up to data.length of the oldest bytes into data and returns how many were moved.
     */
    public synchronized int read(byte[] data) {
        int n = Math.min(data.length, mUsed);
        int first = Math.min(n, mBuffer.length - mStart);
        System.arraycopy(mBuffer, mStart, data, 0, first);
        System.arraycopy(mBuffer, 0, data, first, n - first);
        mStart = (mStart + n) % mBuffer.length;
        mUsed -= n;
        return n;
    }

    public synchronized void clear() {
        mStart = 0;
        mUsed = 0;
    }
}
