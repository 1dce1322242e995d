package com.jalvotra.badmintoncourttraining.bluetooth;

import android.bluetooth.BluetoothDevice;

/**
 * A Bluetooth device as shown in the device lists: its name, or its address when it has none.
 */
public class Device {
    private final BluetoothDevice bluetoothDevice;

    public Device(BluetoothDevice bluetoothDevice) {
        this.bluetoothDevice = bluetoothDevice;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    @Override
    public String toString() {
        String name = bluetoothDevice.getName();
        return name == null ? bluetoothDevice.getAddress() : name;
    }
}
