/*
 * Checked exception used by the sanity package; each constructor passes its optional message and
 * cause straight to Exception.
 */
package com.landarix.java.sanity;

public class SanityException extends Exception {
  private static final long serialVersionUID = 1L;

  public SanityException() {
    super();
  }

  public SanityException(final String message, final Throwable cause) {
    super(message, cause);
  }

  public SanityException(final String message) {
    super(message);
  }

  public SanityException(final Throwable cause) {
    super(cause);
  }
}
