/*
 * Runs an eight-second Bluetooth LE scan filtered to one service UUID and reports each device once
 * through an OnDeviceSearch listener. One shared instance holds the adapter taken from the system
 * BluetoothManager. searchDevice sets the scanning flag and keeps its ScanCallback so that
 * stopSearch can stop the same scan. It then waits, clears the flag, stops the scan and signals
 * onStop. A call made while a scan is running returns immediately.
 */
package io.renreto.common.core.service

import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.ParcelUuid
import android.util.Log
import kotlinx.coroutines.delay

class DeviceSearch {
    companion object {
        private var instance: DeviceSearch? = null
        /**
         * Creates the instance on the first call and returns that same one afterwards, so any
         * context passed in later calls is ignored.
         */
        fun getInstance(context: Application): DeviceSearch {
            if (instance == null) {
                instance = DeviceSearch(context)
            }
            return instance!!
        }
    }
    var adapter: BluetoothAdapter? = null
    var context: Application? = null
    /**
     * context is still null when this body runs, so this constructor always throws.
     */
    constructor() {
        if (context == null) {
            throw Exception("Please use DeviceSearch.getInstance() to obtain this instance.")
        }
    }
    constructor(context: Application) {
        this.context = context
        val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        this.adapter = manager.adapter
    }
    private var scanning = false
    // The scanner identifies a running scan by its callback, so keep it for stopping
    private var scanCallback: ScanCallback? = null
    suspend fun searchDevice(callback: OnDeviceSearch) {
        if (scanning) {
            return
        }
        scanning = true
        // Addresses reported in this scan, so repeated advertisements from one device give a
        // single onFound.
        val map = HashMap<String, Boolean>()
        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        val filters = ArrayList<ScanFilter>(1)
        filters.add(ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(SERVICE_UUID.toString())).build())
        callback.onStart()
        Log.i("BCI", "ble start")
        val scanCallback = object : ScanCallback() {
                override fun onScanResult(callbackType: Int, result: ScanResult?) {
                    if (result == null) {
                        return
                    }
                    if (result.device != null) {
                        if (map[result.device.address] == true) {
                            return
                        }
                        map[result.device.address] = true
                        callback.onFound(
                            Bluetooth(
                                DeviceItem(result.device.name ?: "(Unknown)", result.device.address, result.rssi, result.device)
                            )
                        )
                    }
                }
                override fun onBatchScanResults(results: MutableList<ScanResult>?) {
                    Log.i("BCI", "ble found list")
                }
                // The errorCode is not passed on; the listener only receives onStop.
                override fun onScanFailed(errorCode: Int) {
                    Log.i("BCI", "ble fail");
                    callback.onStop()
                }
            }
        this.scanCallback = scanCallback
        // If the adapter or LE scanner is null, no scan starts, but the wait and onStop still
        // happen.
        adapter?.bluetoothLeScanner?.startScan(filters, settings, scanCallback)
        // Suspends for eight one-second steps while results arrive on the scan callback.
        repeat(8) {
            delay(1000L)
        }
        // Clearing the flag here lets the next searchDevice call start a new scan.
        scanning = false
        stopSearch()
        callback.onStop()
    }
    fun stopSearch() {
        // Does nothing before the first scan; otherwise stops the scan registered with the last
        // kept callback.
        val callback = scanCallback ?: return
        adapter?.bluetoothLeScanner?.stopScan(callback)
    }
}
