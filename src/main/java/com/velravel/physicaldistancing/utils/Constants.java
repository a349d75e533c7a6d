/*
 * Holds shared constants, including a five-placeholder String.format template for a user-agent
 * string.
 */
package com.velravel.physicaldistancing.utils;

public class Constants {

    public static final String USER_AGENT_FORMAT = "Distance Tracker/%s+%s (Android/%s; %s/%s)";
}
