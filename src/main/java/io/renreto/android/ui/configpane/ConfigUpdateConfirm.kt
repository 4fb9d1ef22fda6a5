/*
 * Sends a new config to the focused device, then reports the outcome through the scaffold's
 * snackbar.
 */
package io.renreto.android.ui.configpane

import androidx.compose.material.ScaffoldState
import androidx.compose.material.SnackbarDuration

import io.renreto.common.core.service.Config
import io.renreto.common.core.service.currentFocusedDevice
import io.renreto.common.ui.configuration.ConfigObserver

suspend fun confirmConfigUpdate(newConfig: Config, scaffoldState: ScaffoldState) {
    // A null focused device counts as failure, because the safe call yields null rather than true.
    if (currentFocusedDevice?.updateConfig(newConfig) == true) {
        // Observers hear of the new config only after the device accepts it.
        ConfigObserver.notify(newConfig)
        scaffoldState.snackbarHostState.showSnackbar(
            message = "配置更新成功",
            duration = SnackbarDuration.Long
        )
    } else {
        scaffoldState.snackbarHostState.showSnackbar(
            message = "配置更新失败☹️",
            duration = SnackbarDuration.Long
        )
    }
}
