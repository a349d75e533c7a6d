package com.facebook.crypto.exception;

/**
 * Stand-in for Conceal's exception (Conceal runs only as native code on a device): the key chain
 * could not give a key.
 */
public class KeyChainException extends Exception {

    public KeyChainException(String message, Throwable cause) {
        super(message, cause);
    }
}
