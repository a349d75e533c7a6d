package com.facebook.crypto;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for Conceal's entity (Conceal runs only as native code on a device): a name bound to
 * the data it encrypts, so that only the same name decrypts it.
 */
public class Entity {

    private final String name;

    public Entity(String name) {
        this.name = name;
    }

    byte[] getBytes() {
        return name.getBytes(StandardCharsets.UTF_8);
    }
}
