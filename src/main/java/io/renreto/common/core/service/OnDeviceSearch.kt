/*
 * Receives search events; DeviceSearch calls onStart, onFound and onStop.
 */
package io.renreto.common.core.service

interface OnDeviceSearch {
    fun onStart()
    fun onFound(ble: Bluetooth)
    fun onUpdated(ble: Bluetooth)
    fun onStop()
}
