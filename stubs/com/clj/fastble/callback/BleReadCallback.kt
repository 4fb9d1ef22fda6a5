// Stand-in for FastBle's read callback.
package com.clj.fastble.callback

import com.clj.fastble.exception.BleException

abstract class BleReadCallback {
    abstract fun onReadSuccess(data: ByteArray?)
    abstract fun onReadFailure(exception: BleException?)
}
