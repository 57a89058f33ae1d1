/*
 * Discards everything written and only keeps a running total of bytes, read back through getCount.
 */
package com.evrevo.yell.remote;

import android.support.annotation.NonNull;

import java.io.OutputStream;

/** An output stream that counts the number of output bytes. */
class ByteCounterStream extends OutputStream {

    private long byteCount = 0L;

    long getCount() {
        return byteCount;
    }

    @Override
    public void write(int b) {
        ++byteCount;
    }

    @Override
    public void write(@NonNull byte[] buffer) {
        byteCount += buffer.length;
    }

    @Override
    public void write(@NonNull byte[] buffer, int offset, int length) {
        // Rejects ranges outside the buffer before counting, e.g. offset 2 and length 4 on a
        // 5-byte array gives 6 > 5 and throws.
        if (offset < 0 || offset + length > buffer.length) {
            throw new IndexOutOfBoundsException();
        }
        byteCount += length;
    }

}
