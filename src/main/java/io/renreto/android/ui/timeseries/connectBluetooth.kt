package io.renreto.android.ui.timeseries

import androidx.compose.runtime.MutableState
import io.renreto.common.core.service.Bluetooth
import io.renreto.common.core.service.currentFocusedDevice
import io.renreto.common.ui.configuration.ConfigObserver
import io.renreto.common.ui.main.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Bluetooth 接続から各種初期化処理までのメインロジック。
 */
suspend fun connectBluetooth(
    bluetooth: Bluetooth,
    context: Context,
    connected: MutableState<Boolean>,
    working: MutableState<Boolean>,
    batteryLevel: MutableState<Int>
) {
    // On a failed connect nothing is set, so the UI stays disconnected.
    val result = bluetooth.connect()
    if (!result) return

    // デバイス接続成功
    // 現在のデバイスを設定
    currentFocusedDevice = context.currentBleDevice.value

    // 接続状態を反映
    connected.value = true
    println("[BLE] Connected!")
    working.value = true

    // 接続状態になったら測定のタスクを実行
    // The task runs in its own coroutine (Task.start returns only at stop), so the battery
    // callback and config load below are set up while it runs.
    CoroutineScope(Dispatchers.IO).launch {
        startTask(context)
    }

    // battery level
    println("[BLE] battery level")
    bluetooth.onBatteryLevelUpdate = BatteryLevelHandler(batteryLevel)

    // コンフィグを読み込んで通知する
    println("[BLE] load config...")
    // Config is read from the device once the task is started, then sent to observers.
    val automaticConfig = bluetooth.loadConfig()
    ConfigObserver.notify(automaticConfig)
}
