// Stand-in for FastBle's BleException.
package com.clj.fastble.exception

/**
 * Open here; FastBle's is abstract.
 */
open class BleException(val code: Int, val description: String) {
    override fun toString() = "BleException { code=$code, description='$description' }"
}
