@file:JvmName("BluetoothImplKt")

package io.renreto.common.core.service

import java.util.UUID

/**
 * Shared request id used for every BleRequest, starting at 0x10.
 */
var bleRequestId = 0x10

/**
 * Counted in delay(1) iterations in doRequest, which is roughly milliseconds.
 */
const val BLEX_REQUEST_TIMEOUT = 8000

/**
 * These IDs are 16-bit short UUIDs on the Bluetooth base UUID.
 */
val SERVICE_UUID: UUID = UUID.fromString("0000ace0-0000-1000-8000-00805f9b34fb")
val SERVICE_UUID_FADD: UUID = UUID.fromString("0000fadd-0000-1000-8000-00805f9b34fb")

internal val CHARACTERISTIC_UUID_ACE1: UUID = UUID.fromString("0000ace1-0000-1000-8000-00805f9b34fb")
internal val CHARACTERISTIC_UUID_ACE2: UUID = UUID.fromString("0000ace2-0000-1000-8000-00805f9b34fb")
internal val CHARACTERISTIC_UUID_ACE3: UUID = UUID.fromString("0000ace3-0000-1000-8000-00805f9b34fb")

/**
 * Standard Battery Service 0x180F and its Battery Level characteristic 0x2A19.
 */
internal val SERVICE_UUID_BATTERY: UUID = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb")
internal val CHARACTERISTIC_UUID_BATTERY_LEVEL: UUID = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb")
