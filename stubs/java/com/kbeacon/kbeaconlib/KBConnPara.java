package com.kbeacon.kbeaconlib;

/**
 * Stand-in for the KBeacon library's connection parameters (a wristband device's library, not
 * served): the defaults are all the project uses.
 */
public class KBConnPara {
}
