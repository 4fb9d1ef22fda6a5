@file:JvmName("BluetoothKt")

package io.renreto.common.core.service

import android.os.ParcelUuid

private const val TAG = "BCI Bluetooth"

private const val ENABLE_DEBUG = true

// 启用通知订阅的GATT标识
val DESCRIPTOR_NOTIFY: ParcelUuid = ParcelUuid.fromString("00002902-0000-1000-8000-00805f9b34fb")

/**
 * ParcelUuid forms of the battery UUIDs, private to this file, for Connector calls.
 */
private val SERVICE_UUID_BATTERY_PARCEL: ParcelUuid = ParcelUuid.fromString("0000180f-0000-1000-8000-00805f9b34fb")
private val CHARACTERISTIC_UUID_BATTERY_LEVEL_PARCEL: ParcelUuid = ParcelUuid.fromString("00002a19-0000-1000-8000-00805f9b34fb")
