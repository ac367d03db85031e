package com.landarix.java.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

public class Strings {
  public static boolean isNullOrEmpty(String s) {
    return s == null || s.length() == 0;
  }

  /**
   * Reads is to its end as UTF-8. The caller owns the stream and must close it.
   */
  public static String convertStreamToString(InputStream is) throws IOException {
    StringBuilder sb = new StringBuilder();
    Streams.readStream(new InputStreamReader(is, Charset.forName("UTF-8")), sb);
    return sb.toString();
  }
}
