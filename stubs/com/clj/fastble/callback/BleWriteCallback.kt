// Stand-in for FastBle's write callback.
package com.clj.fastble.callback

import com.clj.fastble.exception.BleException

/**
 * FastBle's extends BleBaseCallback.
 */
abstract class BleWriteCallback {
    abstract fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray?)
    abstract fun onWriteFailure(exception: BleException?)
}
