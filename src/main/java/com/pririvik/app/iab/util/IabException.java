package com.pririvik.app.iab.util;

/**
 * Thrown when the billing service fails or answers with an error.
 */
public class IabException extends Exception {

    public IabException(String message) {
        super(message);
    }

    public IabException(String message, Throwable cause) {
        super(message, cause);
    }
}
