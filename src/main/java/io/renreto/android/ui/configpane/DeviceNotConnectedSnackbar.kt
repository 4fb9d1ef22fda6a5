/*
 * Shows the device-not-connected message as a long snackbar, suspending until it is dismissed.
 */
package io.renreto.android.ui.configpane

import androidx.compose.material.ScaffoldState
import androidx.compose.material.SnackbarDuration

suspend fun showDeviceNotConnected(scaffoldState: ScaffoldState) {
    scaffoldState.snackbarHostState.showSnackbar(
        message = "设备未连接\uFE0F",
        duration = SnackbarDuration.Long
    )
}
