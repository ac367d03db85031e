/*
 * Writes more bytes than a FileBackedCircularBuffer holds, backed by a temporary file, and reads
 * everything back through its input stream. Only the newest maxSize bytes may come back, in write
 * order. The cases are chunked writes that wrap partway through a chunk, single-byte writes, and
 * one write longer than the buffer. create comes before any write, and the output stream is closed
 * before reading.
 */
package com.landarix.java.io;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/** The buffer keeps the last maxSize bytes written, in order, across wrap-around. */
public class FileBackedCircularBufferTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static byte[] made(int length) {
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++) {
            // Adding i/251 stops the pattern repeating every 256 bytes. For example, i=0 gives 0,
            // while i=256 gives (1792 + 1) mod 256 = 1.
            data[i] = (byte) (i * 7 + i / 251);
        }
        return data;
    }

    private static byte[] readAll(CircularBuffer buffer) throws IOException {
        InputStream in = buffer.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[128];
        int n;
        while ((n = in.read(chunk, 0, chunk.length)) >= 0) {
            out.write(chunk, 0, n);
        }
        return out.toByteArray();
    }

    @Test
    public void keepsTheLastBytesInOrderAcrossWrapAround() throws Exception {
        FileBackedCircularBuffer buffer = new FileBackedCircularBuffer(folder.newFile(), 1000);
        buffer.create();
        byte[] data = made(2500);
        OutputStream out = buffer.getOutputStream();
        // 2500 bytes go in as eight 300-byte chunks and one of 100. With a size of 1000, the chunk
        // at 900 crosses the wrap point.
        for (int off = 0; off < data.length; off += 300) {
            out.write(data, off, Math.min(300, data.length - off));
        }
        out.close();

        // The last 1000 of the 2500 bytes written are those at indexes 1500 to 2499.
        assertArrayEquals(Arrays.copyOfRange(data, 1500, 2500), readAll(buffer));
        buffer.release();
    }

    @Test
    public void singleByteWritesAndWritesLongerThanTheBufferWrapToo() throws Exception {
        byte[] data = made(25);

        FileBackedCircularBuffer bytes = new FileBackedCircularBuffer(folder.newFile(), 10);
        bytes.create();
        for (byte b : data) {
            // getOutputStream is called for every byte, and the expected result shows each write
            // continuing where the last one ended.
            bytes.getOutputStream().write(b);
        }
        bytes.getOutputStream().close();
        assertArrayEquals(Arrays.copyOfRange(data, 15, 25), readAll(bytes));

        FileBackedCircularBuffer longWrite = new FileBackedCircularBuffer(folder.newFile(), 10);
        longWrite.create();
        longWrite.getOutputStream().write(data, 0, 3);
        // One write of 22 bytes into a 10-byte buffer, which already holds 3; only bytes 15 to 24
        // may remain.
        longWrite.getOutputStream().write(data, 3, 22);
        longWrite.getOutputStream().close();
        assertArrayEquals(Arrays.copyOfRange(data, 15, 25), readAll(longWrite));
    }
}
