/*
 * Moves the connection sequence onto the IO dispatcher and suspends until it finishes. The
 * measurement task runs in its own coroutine, so the caller does not wait for it.
 */
package io.renreto.android.ui.timeseries

import androidx.compose.runtime.MutableState
import io.renreto.common.core.service.Bluetooth
import io.renreto.common.ui.main.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * バックグラウンドで Bluetooth 接続処理を実行するラッパー。
 */
suspend fun connectBluetoothInBackground(
    bluetooth: Bluetooth,
    context: Context,
    connected: MutableState<Boolean>,
    working: MutableState<Boolean>,
    batteryLevel: MutableState<Int>
) {
    withContext(Dispatchers.IO) {
        connectBluetooth(bluetooth, context, connected, working, batteryLevel)
    }
}
