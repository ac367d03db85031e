package com.landarix.android.sdk.impl.connection;

/**
 * Custom Exception raised to denote an authentication error
 *
 */
public class AuthenticationException extends Exception {

    /**
     * Carries no message or cause; raised when the server answers 403.
     */
    public AuthenticationException() {
    }
}
