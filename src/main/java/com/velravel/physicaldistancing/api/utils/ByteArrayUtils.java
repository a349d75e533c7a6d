/*
 * Each conversion uses ByteBuffer's default big-endian order, with ints and floats taking 4 bytes
 * and longs 8. For example, intToByteArray(258) gives 00 00 01 02. Reading back uses the first 4
 * or 8 bytes and throws BufferUnderflowException when the array is shorter.
 */
package com.velravel.physicaldistancing.api.utils;

import java.nio.ByteBuffer;

/**
 * Big-endian conversions between numbers and the bytes SecureSharedPreferences encrypts.
 */
public class ByteArrayUtils {

    public static byte[] intToByteArray(int value) {
        return ByteBuffer.allocate(4).putInt(value).array();
    }

    public static byte[] long2ByteArray(long value) {
        return ByteBuffer.allocate(8).putLong(value).array();
    }

    public static byte[] float2ByteArray(float value) {
        return ByteBuffer.allocate(4).putFloat(value).array();
    }

    public static int byteArrayToInt(byte[] bytes) {
        return ByteBuffer.wrap(bytes).getInt();
    }

    public static long byteArrayToLong(byte[] bytes) {
        return ByteBuffer.wrap(bytes).getLong();
    }

    public static float byteArrayToFloat(byte[] bytes) {
        return ByteBuffer.wrap(bytes).getFloat();
    }
}
