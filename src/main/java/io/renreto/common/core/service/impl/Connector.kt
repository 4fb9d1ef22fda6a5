/*
 * Wraps the FastBle BleManager singleton to connect to one BLE device by MAC address and then
 * read, write and subscribe to its GATT characteristics. A successful connect stores the device
 * and sets the connected flag. The suspend read, write and notify calls depend on that stored
 * device and resolve to false or null until one exists. suspendCoroutine turns FastBle callbacks
 * into coroutine results. Connection changes go to the caller's OnConnectionStatus, and incoming
 * notification bytes go to its OnNotification.
 */
package io.renreto.common.core.service.impl

import android.app.Application
import android.bluetooth.BluetoothGatt
import android.os.ParcelUuid
import com.clj.fastble.BleManager
import com.clj.fastble.callback.BleGattCallback
import com.clj.fastble.callback.BleMtuChangedCallback
import com.clj.fastble.callback.BleNotifyCallback
import com.clj.fastble.callback.BleReadCallback
import com.clj.fastble.callback.BleWriteCallback
import com.clj.fastble.data.BleDevice
import com.clj.fastble.exception.BleException
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * The context is used only to initialise BleManager when the Connector is built, and every
 * instance drives the same BleManager singleton.
 */
class Connector(private var context: Application) {

    /**
     * Set on a successful connection and kept after a disconnect, so the connected flag, not this
     * field, tells whether the link is up.
     */
    private var device: BleDevice? = null

    /**
     * True from onConnectSuccess until onDisConnected fires or disconnect is called.
     */
    private var connected: Boolean = false


    init {
        BleManager.getInstance().init(context)
    }

    /**
     * Returns true at once whatever happens. The outcome reaches the caller only through
     * onConnectionStatus, as connecting followed by either connected or disconnected.
     */
    fun connect(mac: String, onConnectionStatus: OnConnectionStatus): Boolean {
        BleManager.getInstance().connect(mac, object : BleGattCallback() {
            override fun onStartConnect() {
                onConnectionStatus.invoke(OnConnectionStatus.Status.connecting)
            }

            override fun onConnectFail(bleDevice: BleDevice?, exception: BleException?) {
                onConnectionStatus.invoke(OnConnectionStatus.Status.disconnected)
            }

            override fun onConnectSuccess(bleDevice: BleDevice?, gatt: BluetoothGatt?, status: Int) {
                device = bleDevice
                connected = true
                // Report the connection only after the MTU request finishes, whether it succeeded or not
                BleManager.getInstance().setMtu(
                    bleDevice,
                    502,
                    object : BleMtuChangedCallback() {
                        override fun onSetMTUFailure(exception: BleException?) {
                            onConnectionStatus.invoke(OnConnectionStatus.Status.connected)
                        }

                        override fun onMtuChanged(mtu: Int) {
                            onConnectionStatus.invoke(OnConnectionStatus.Status.connected)
                        }
                    })
            }

            // Reports disconnected for every disconnect, whether the app started it or not, since
            // isActiveDisConnected is not checked.
            override fun onDisConnected(isActiveDisConnected: Boolean, bleDevice: BleDevice?, gatt: BluetoothGatt?, status: Int) {
                connected = false
                onConnectionStatus.invoke(OnConnectionStatus.Status.disconnected)
            }

        })
        return true
    }

    fun disconnect() {
        // Does nothing when no device has ever connected or the link is already marked down, so
        // repeated calls are no-ops.
        if (device == null || !connected) return
        BleManager.getInstance().disconnect(device)
        // Cleared here directly, so isConnected returns false straight after this call.
        connected = false
    }

    fun isConnected() = connected

    /**
     * Resolves true on the first success callback and false on a failure callback or when no
     * device is stored.
     */
    suspend fun write(service: ParcelUuid, characteristic: ParcelUuid, data: ByteArray, needResp: Boolean): Boolean =
        suspendCoroutine {
            if (device == null) {
                it.resume(false)
                return@suspendCoroutine
            }
            // Guards against resuming the continuation more than once
            var resumed = false
            BleManager.getInstance().write(
                device,
                service.uuid.toString(),
                characteristic.uuid.toString(),
                data,
                false,
                object : BleWriteCallback() {
                    override fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray?) {
                        if (resumed) return
                        resumed = true
                        it.resume(true)
                    }

                    override fun onWriteFailure(exception: BleException?) {
                        if (resumed) return
                        resumed = true
                        it.resume(false)
                    }

                }
            )
        }

    /**
     * Resolves with the bytes read, or null on failure or when no device is stored. A success that
     * delivers null data also yields null.
     */
    suspend fun read(service: ParcelUuid, characteristic: ParcelUuid): ByteArray? = suspendCoroutine {
        if (device == null) {
            it.resume(null)
            return@suspendCoroutine
        }
        var resumed = false
        BleManager.getInstance().read(
            device,
            service.uuid.toString(),
            characteristic.uuid.toString(),
            object : BleReadCallback() {
                override fun onReadSuccess(data: ByteArray?) {
                    if (resumed) return
                    resumed = true
                    it.resume(data)
                }

                override fun onReadFailure(exception: BleException?) {
                    if (resumed) return
                    resumed = true
                    it.resume(null)
                }

            }
        )
    }

    /**
     * The result only tells whether the subscription was set up. After that, every non-null
     * changed value still goes to onNotify, long after this coroutine has resumed.
     */
    suspend fun notify(service: ParcelUuid, characteristic: ParcelUuid, onNotify: OnNotification): Boolean = suspendCoroutine {
        if (device == null) {
            it.resume(false)
            return@suspendCoroutine
        }
        var resumed = false
        BleManager.getInstance().notify(
            device,
            service.uuid.toString(),
            characteristic.uuid.toString(),
            object : BleNotifyCallback() {
                override fun onNotifySuccess() {
                    if (resumed) return
                    resumed = true
                    it.resume(true)
                }

                override fun onNotifyFailure(exception: BleException?) {
                    if (resumed) return
                    resumed = true
                    it.resume(false)
                }

                override fun onCharacteristicChanged(data: ByteArray?) {
                    // Null payloads are dropped because OnNotification takes a non-null array.
                    if (data != null) {
                        onNotify.invoke(data)
                    }
                }
            }
        )
    }

    /**
     * Not suspending: returns the result of BleManager's stopNotify directly, or false when no
     * device is stored.
     */
    fun unsubscribe(
        service: ParcelUuid,
        characteristic: ParcelUuid,
    ): Boolean {
        if (device == null) return false
        return BleManager.getInstance().stopNotify(
            device,
            service.uuid.toString(),
            characteristic.uuid.toString()
        )
    }

}
