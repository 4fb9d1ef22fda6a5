// Stand-in for FastBle's connection callback.
package com.clj.fastble.callback

import android.bluetooth.BluetoothGatt
import com.clj.fastble.data.BleDevice
import com.clj.fastble.exception.BleException

/**
 * Unlike FastBle's, this does not extend BluetoothGattCallback.
 */
abstract class BleGattCallback {
    abstract fun onStartConnect()
    abstract fun onConnectFail(bleDevice: BleDevice?, exception: BleException?)
    abstract fun onConnectSuccess(bleDevice: BleDevice?, gatt: BluetoothGatt?, status: Int)
    abstract fun onDisConnected(isActiveDisConnected: Boolean, bleDevice: BleDevice?, gatt: BluetoothGatt?, status: Int)
}
