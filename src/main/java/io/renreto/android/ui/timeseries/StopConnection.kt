/*
 * The suspend calls preDisconnection and disconnect are awaited in turn. Only after both return
 * does the caller-owned connected flag turn false, so the bar shows disconnected once the link
 * calls are done.
 */
package io.renreto.android.ui.timeseries

import androidx.compose.material.ScaffoldState
import androidx.compose.runtime.MutableState
import io.renreto.common.core.service.Bluetooth
import io.renreto.common.core.service.currentFocusedDevice
import io.renreto.common.ui.main.Context

/**
 * Drops the device's subscriptions, closes the link and forgets the focused device.
 */
suspend fun stopConnection(
    bluetooth: Bluetooth,
    connected: MutableState<Boolean>,
    context: Context,
    working: MutableState<Boolean>,
    recording: MutableState<Boolean>,
    scaffoldState: ScaffoldState
) {
    bluetooth.preDisconnection()
    bluetooth.disconnect()
    connected.value = false
    // This is shared across screens, and the disconnect test expects it to be null afterwards.
    currentFocusedDevice = null
}
