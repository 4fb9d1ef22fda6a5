/*
 * Holds the graph view settings as Compose state, so composables reading a property recompose
 * whenever it is set; constructor arguments only seed initial values.
 */
package io.renreto.common.ui.main

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class RealTimeGraphParams(
    zoomTime: Float = 1.5f,
    voltOrigin: Float = 0.0f,
    voltScale: Float = 1.0f,
    delay: Int = 0
) {
    var zoomTime by mutableStateOf(zoomTime)
    var voltOrigin by mutableStateOf(voltOrigin)
    var voltOriginResetRequire by mutableStateOf(false)
    var voltScale by mutableStateOf(voltScale)
    var delay by mutableStateOf(delay)
}
