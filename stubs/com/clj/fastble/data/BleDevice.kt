// Stand-in for FastBle's BleDevice (FastBle is not served by the registries here).
package com.clj.fastble.data

/**
 * Holds only a MAC; FastBle's BleDevice wraps a BluetoothDevice.
 */
class BleDevice(val mac: String)
