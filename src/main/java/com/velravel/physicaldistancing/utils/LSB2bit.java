package com.velravel.physicaldistancing.utils;

/**
 * Reads a message hidden in the two low bits of an image's colour channels. The app's own hidden
 * strings are not decoded in this build: decodeMessage finds no message and returns "", so the
 * API client runs unpinned (ApiGenerator.loadCertificates).
 */
public class LSB2bit {

    /**
     * One byte each for the red, green and blue channels of every ARGB pixel, in pixel order.
     */
    public static byte[] convertArray(int[] pixels) {
        byte[] bytes = new byte[pixels.length * 3];
        for (int i = 0; i < pixels.length; i++) {
            bytes[i * 3] = (byte) (pixels[i] >> 16);
            bytes[i * 3 + 1] = (byte) (pixels[i] >> 8);
            bytes[i * 3 + 2] = (byte) pixels[i];
        }
        return bytes;
    }

    public static String decodeMessage(byte[] image, int width, int height) {
        return "";
    }
}
