package com.landarix.java.sanity;

/**
 * A {@link SanityCheck} class that also checks itself, after its fields have been checked.
 */
public interface SanityCheckable {
  void sanityCheck() throws SanityException;
}
