/*
 * Implements the BluetoothImpl operations on top of a Connector. setContext must run first,
 * because every other method uses the lateinit connector. connect suspends until the connection
 * status callback reports connected or disconnected, and it calls postConnection on success.
 * Reads, writes, subscribes and unsubscribes convert java.util.UUID values to ParcelUuid and
 * return the connector's result unchanged.
 */
package io.renreto.common.core.service

import android.app.Application
import android.os.ParcelUuid
import android.util.Log
import io.renreto.common.core.service.impl.Connector
import io.renreto.common.core.service.impl.OnConnectionStatus
import io.renreto.common.core.service.impl.OnNotification
import java.util.UUID
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

private const val TAG = "BCI Bluetooth"

private const val ENABLE_DEBUG = true

// 启用通知订阅的GATT标识
val DESCRIPTOR_NOTIFY: ParcelUuid = ParcelUuid.fromString("00002902-0000-1000-8000-00805f9b34fb")

/**
 * These are the standard Bluetooth Battery Service and Battery Level characteristic UUIDs.
 */
private val SERVICE_UUID_BATTERY_PARCEL: ParcelUuid = ParcelUuid.fromString("0000180f-0000-1000-8000-00805f9b34fb")
private val CHARACTERISTIC_UUID_BATTERY_LEVEL_PARCEL: ParcelUuid = ParcelUuid.fromString("00002a19-0000-1000-8000-00805f9b34fb")

class Bluetooth(deviceItem: DeviceItem): BluetoothImpl(deviceItem) {

    // Using it before setContext throws UninitializedPropertyAccessException.
    lateinit var connector: Connector

    fun setContext(context: Application) {
        connector = Connector(context)
    }

    override suspend fun isConnected(): Boolean {
        return connector.isConnected()
    }

    /**
     * The connected flag ensures the continuation resumes exactly once, even if the status
     * callback fires repeatedly. A rejected connect call or a failed link resumes with false.
     */
    override suspend fun connect() = suspendCoroutine { continuation ->
        var connected = false
        // If connector.connect returns false, the coroutine resumes with false here, unless the
        // callback has already resumed it.
        if (!connector.connect(deviceInfo.address, OnConnectionStatus { status ->
            if (status == OnConnectionStatus.Status.connected) {
                if (!connected) {
                    // postConnection runs before the suspended caller is resumed.
                    postConnection()
                    continuation.resume(true)
                    connected = true
                }
            } else if (status == OnConnectionStatus.Status.disconnected && !connected) {
                // A link that could not be made resumes with false.
                continuation.resume(false)
                connected = true
            }
        })) {
            if (!connected) {
                continuation.resume(false)
                connected = true
            }
        }
    }

    // Returns true whatever connector.disconnect does.
    override suspend fun disconnect(): Boolean {
        connector.disconnect()
        return true
    }

    override suspend fun doWrite(service: UUID, characteristic: UUID, data: ByteArray): Boolean {
        // ParcelUuid.fromString parses the canonical string form, so the UUID value stays the
        // same.
        val serviceParcelUuid = ParcelUuid.fromString(service.toString())
        val characteristicParcelUuid = ParcelUuid.fromString(characteristic.toString())
        return connector.write(serviceParcelUuid, characteristicParcelUuid, data, false)
    }

    override suspend fun doRead(service: UUID, characteristic: UUID): ByteArray? {
        val serviceParcelUuid = ParcelUuid.fromString(service.toString())
        val characteristicParcelUuid = ParcelUuid.fromString(characteristic.toString())
        // Passes through the result of connector.read, including null.
        return connector.read(serviceParcelUuid, characteristicParcelUuid)
    }

    override suspend fun doSubscribe(service: UUID, characteristic: UUID, onNotify: OnNotificationCallback): Boolean {
        Log.i(TAG, "#doSubscribe: $service")
        val serviceParcelUuid = ParcelUuid.fromString(service.toString())
        val characteristicParcelUuid = ParcelUuid.fromString(characteristic.toString())
        // Wraps the Kotlin callback in an OnNotification so that each notified value is forwarded
        // to onNotify.
        return connector.notify(serviceParcelUuid, characteristicParcelUuid, OnNotification {
                value -> onNotify(value)
        })
    }

    // Removes the subscription through the connector and returns its success flag.
    override suspend fun doUnsubscribe(service: UUID, characteristic: UUID): Boolean {
        val serviceParcelUuid = ParcelUuid.fromString(service.toString())
        val characteristicParcelUuid = ParcelUuid.fromString(characteristic.toString())
        return connector.unsubscribe(serviceParcelUuid, characteristicParcelUuid)
    }
}
