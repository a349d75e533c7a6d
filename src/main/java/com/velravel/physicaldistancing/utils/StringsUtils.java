/*
 * isEmpty counts null and whitespace-only strings, as judged by trim(), as empty.
 */
package com.velravel.physicaldistancing.utils;

public class StringsUtils {

    public static boolean isEmpty(String s) {

        return s == null || s.trim().equals("");
    }

}
