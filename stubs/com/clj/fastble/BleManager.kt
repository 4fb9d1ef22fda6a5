// Stand-in for FastBle's BleManager (FastBle is not served by the registries here). The wristband
// at the other end of each connection is simulated by Wristband.
package com.clj.fastble

import android.app.Application
import com.clj.fastble.callback.BleGattCallback
import com.clj.fastble.callback.BleMtuChangedCallback
import com.clj.fastble.callback.BleNotifyCallback
import com.clj.fastble.callback.BleReadCallback
import com.clj.fastble.callback.BleWriteCallback
import com.clj.fastble.data.BleDevice
import com.clj.fastble.exception.BleException
import java.util.concurrent.ConcurrentHashMap

class BleManager private constructor() {

    private val gattCallbacks = ConcurrentHashMap<String, BleGattCallback>()

    /**
     * An empty body here; FastBle's init keeps the application and sets up the Bluetooth adapter,
     * which nothing in this stub uses.
     */
    fun init(app: Application) {}

    /** Connects in the background, as a radio link does; only a well-formed MAC answers. */
    fun connect(mac: String, callback: BleGattCallback) {
        callback.onStartConnect()
        Thread {
            // Every connection takes a fixed second and fails only for a malformed MAC, whereas
            // FastBle's connect goes through the Android GATT stack.
            Thread.sleep(CONNECT_TIME_MS)
            val device = BleDevice(mac)
            if (!MAC.matches(mac)) {
                callback.onConnectFail(device, BleException(102, "no wristband at $mac"))
            } else {
                Wristband.connected[mac]?.disconnect()
                Wristband.connected[mac] = Wristband(mac)
                gattCallbacks[mac] = callback
                callback.onConnectSuccess(device, null, 0)
            }
        }.start()
    }

    fun setMtu(device: BleDevice?, mtu: Int, callback: BleMtuChangedCallback) {
        if (wristband(device) == null) callback.onSetMTUFailure(BleException(100, "not connected"))
        else callback.onMtuChanged(minOf(mtu, 512))
    }

    fun disconnect(device: BleDevice?) {
        val mac = device?.mac ?: return
        Wristband.connected.remove(mac)?.disconnect() ?: return
        gattCallbacks.remove(mac)?.onDisConnected(true, device, null, 0)
    }

    fun write(device: BleDevice?, service: String, characteristic: String, data: ByteArray, split: Boolean, callback: BleWriteCallback) {
        if (wristband(device)?.write(service, characteristic, data) == true) callback.onWriteSuccess(1, 1, data)
        else callback.onWriteFailure(BleException(101, "write to $characteristic failed"))
    }

    fun read(device: BleDevice?, service: String, characteristic: String, callback: BleReadCallback) {
        val data = wristband(device)?.read(service, characteristic)
        if (data != null) callback.onReadSuccess(data) else callback.onReadFailure(BleException(101, "read of $characteristic failed"))
    }

    fun notify(device: BleDevice?, service: String, characteristic: String, callback: BleNotifyCallback) {
        if (wristband(device)?.subscribe(service, characteristic) { callback.onCharacteristicChanged(it) } == true) callback.onNotifySuccess()
        else callback.onNotifyFailure(BleException(101, "no notification on $characteristic"))
    }

    fun stopNotify(device: BleDevice?, service: String, characteristic: String): Boolean =
        wristband(device)?.unsubscribe(service, characteristic) ?: false

    private fun wristband(device: BleDevice?) = device?.let { Wristband.connected[it.mac] }

    companion object {
        private const val CONNECT_TIME_MS = 1000L
        private val MAC = Regex("([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}")
        private val instance = BleManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
