package com.landarix.android.sdk.util;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * Reads a response body made of objects that are each prefixed by their size, as asked for by
 * "ObjectByteCountPrefix" in the request info. Each object is written as its byte count in ASCII
 * decimal, a newline, then exactly that many bytes. For example, {"Done":true} is sent as
 * "13\n{"Done":true}". Two objects follow each other with nothing in between.
 */
public class PartialResponseParser {

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private final InputStream in;
    private long remaining;

    public PartialResponseParser(InputStream in) {
        this.in = in;
    }

    /**
     * Reads the next whole object as UTF-8 text.
     *
     * @return the object, or null if the stream ends before another object starts
     */
    public String readNext() throws IOException {
        if (!readMessageSize()) {
            return null;
        }
        byte[] bytes = new byte[(int) remaining];
        int off = 0;
        while (off < bytes.length) {
            int read = in.read(bytes, off, bytes.length - off);
            if (read < 0) {
                throw new EOFException("Stream ended inside an object");
            }
            off += read;
        }
        remaining = 0;
        return new String(bytes, UTF_8);
    }

    /**
     * Reads the size of the next object, whose bytes are then read through
     * {@link #getInputStream()}.
     */
    public void parseMessageSize() throws IOException {
        if (!readMessageSize()) {
            throw new EOFException("Stream ended before the object size");
        }
    }

    /**
     * Returns a stream over the bytes of the object whose size {@link #parseMessageSize()} read.
     * It ends after the last of those bytes; closing it leaves the underlying stream open.
     */
    public InputStream getInputStream() {
        return new InputStream() {
            @Override
            public int read() throws IOException {
                if (remaining <= 0) {
                    return -1;
                }
                int b = in.read();
                if (b < 0) {
                    throw new EOFException("Stream ended inside an object");
                }
                remaining--;
                return b;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                if (len == 0) {
                    return 0;
                }
                if (remaining <= 0) {
                    return -1;
                }
                int read = in.read(b, off, (int) Math.min(len, remaining));
                if (read < 0) {
                    throw new EOFException("Stream ended inside an object");
                }
                remaining -= read;
                return read;
            }
        };
    }

    /**
     * Reads a size line into {@link #remaining}. Returns false if the stream ends before the
     * first character of the line.
     */
    private boolean readMessageSize() throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != '\n') {
            if (b < 0) {
                if (line.size() == 0) {
                    return false;
                }
                throw new EOFException("Stream ended inside an object size");
            }
            line.write(b);
        }
        String size = new String(line.toByteArray(), UTF_8).trim();
        try {
            remaining = Long.parseLong(size);
        } catch (NumberFormatException e) {
            throw new IOException("Bad object size: \"" + size + "\"", e);
        }
        return true;
    }
}
