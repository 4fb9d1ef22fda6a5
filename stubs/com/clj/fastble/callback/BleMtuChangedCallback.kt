// Stand-in for FastBle's MTU callback.
package com.clj.fastble.callback

import com.clj.fastble.exception.BleException

abstract class BleMtuChangedCallback {
    abstract fun onSetMTUFailure(exception: BleException?)
    abstract fun onMtuChanged(mtu: Int)
}
