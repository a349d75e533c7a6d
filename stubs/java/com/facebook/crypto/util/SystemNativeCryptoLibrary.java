package com.facebook.crypto.util;

/**
 * Stand-in for Conceal's native library loader (Conceal runs only as native code on a device): the
 * stand-in's cipher is the JVM's, so there is nothing to load.
 */
public class SystemNativeCryptoLibrary {
}
