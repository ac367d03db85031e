package com.landarix.core.util;

import com.landarix.java.utils.Exceptions;
import com.landarix.java.utils.Streams;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;

public class Utils {
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    public static String printStack(Exception ex) {
        return Exceptions.toString(ex);
    }

    /**
     * The calling thread's stack, for debug logs.
     */
    public static String getStackTrace() {
        return Exceptions.toString(new Exception("Stack trace"));
    }

    /**
     * Reads all of in, as UTF-8, into sb and returns a stream of the same bytes, so sb is complete
     * as soon as this returns. in is left open.
     */
    public static InputStream interceptInputStream(InputStream in, StringBuilder sb) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Streams.copyStream(in, out);
        byte[] bytes = out.toByteArray();
        sb.append(new String(bytes, UTF_8));
        return new ByteArrayInputStream(bytes);
    }

    /**
     * Writes contents as UTF-8 to the file at path, replacing it and creating its folders. A
     * failure is only printed, since this is for debug dumps.
     */
    public static void writeFileContents(String path, String contents) {
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), UTF_8)) {
            writer.write(contents);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
}
