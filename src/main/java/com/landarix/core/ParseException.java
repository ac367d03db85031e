package com.landarix.core;

/**
 * A response that could not be mapped to its model, or that lacks a required field.
 */
public class ParseException extends Exception {
    private static final long serialVersionUID = 1L;

    public ParseException(String message) {
        super(message);
    }

    public ParseException(Throwable cause) {
        super(cause);
    }
}
