/*
 * Static helpers that drain a stream in chunks of 8192 until read reports end of stream. They
 * either append decoded characters to a StringBuilder or copy raw bytes to an OutputStream.
 */
package com.landarix.java.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;

public class Streams {
  public static void readStream(InputStream is, StringBuilder sb)
      throws IOException {
    // No charset is given to InputStreamReader, so bytes are decoded with the platform default
    // charset.
    readStream(new InputStreamReader(is), sb);
  }

  public static void readStream(Reader reader, StringBuilder sb)
      throws IOException {
    BufferedReader br = new BufferedReader(reader);
    char[] buf = new char[8192];
    while (true) {
      final int len = br.read(buf);
      // read returns -1 at end of stream; the reader is left open.
      if (len <= 0)
        return;
      sb.append(buf, 0, len);
    }
  }

  public static void copyStream(InputStream is, OutputStream os)
      throws IOException {
    byte[] buf = new byte[8192];
    while (true) {
      final int read = is.read(buf);
      if (read <= 0) {
        break;
      }
      os.write(buf, 0, read);
    }
  }
}
