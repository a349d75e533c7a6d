/*
 * Contract for starting a sync of one wristband from its address number and Bluetooth device.
 */
package com.velravel.physicaldistancing.interfaces;

import android.bluetooth.BluetoothDevice;

public interface WristbandExtractor {
    void syncWristband(String addressNumber, BluetoothDevice device);
}
