/*
 * Describes one scan hit: name, address, signal strength, raw peripheral.
 */
package io.renreto.common.core.service

data class DeviceItem(val name: String = "(Unknown)", val address: String, val rssi: Int, val peripheral: Any)
