// Stand-in for FastBle's notification callback.
package com.clj.fastble.callback

import com.clj.fastble.exception.BleException

/**
 * FastBle's extends BleBaseCallback.
 */
abstract class BleNotifyCallback {
    abstract fun onNotifySuccess()
    abstract fun onNotifyFailure(exception: BleException?)
    abstract fun onCharacteristicChanged(data: ByteArray?)
}
