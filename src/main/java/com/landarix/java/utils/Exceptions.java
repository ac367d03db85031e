/*
 * Static helpers that turn an exception into text: either the full printed stack trace, or a
 * single line built from each message along its cause chain.
 */
package com.landarix.java.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

public class Exceptions {
  public static String toString(Exception ex) {
    String s = "";
    try {

      StringWriter sw = new StringWriter(1024);
      PrintWriter pw = new PrintWriter(sw);
      ex.printStackTrace(pw);
      pw.close();
      s = sw.toString();

    } catch (Exception e) {
    }
    return s;
  }

  /**
   * Walks getCause() from ex down to the root, so a two-level chain gives "outer :: due to ::
   * inner".
   */
  public static String toMessageString(Exception ex) {
    Throwable base = ex;
    StringBuilder str = new StringBuilder();
    while (base != null) {
      str.append(base.getMessage());
      base = base.getCause();
      if (base != null)
        str.append(" :: due to :: ");
    }
    return str.toString();
  }
}
