/*
 * Holds the UI's shared state in Compose MutableState holders, so composables that read a field
 * recompose when its value changes. Most fields start with defaults: the time_series board, ble
 * task mode, both bandstop filters off, not recording, not loading, and no config, device or task.
 * appState, windowState, windowSize and realtimeGraphParams have no default and must be passed in.
 */
package io.renreto.common.ui.main

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.unit.DpSize
import io.renreto.common.core.service.Bluetooth
import io.renreto.common.core.service.Config
import io.renreto.common.core.task.Task

private const val ENABLE_SUSTECH_VERSION = false

data class Context(
    val appState: Any,
    val windowState: Any,
    val windowSize: MutableState<DpSize>,
    var currentBoard: MutableState<BOARD> = mutableStateOf(BOARD.time_series),
    var currentConfig: MutableState<Config?> = mutableStateOf(null),
    var currentBleDevice: MutableState<Bluetooth?> = mutableStateOf(null),
    var taskMode: MutableState<TaskMode> = mutableStateOf(TaskMode.ble),
    val task: MutableState<Task?> = mutableStateOf(null),
    val enableBandstop50Hz: MutableState<Boolean> = mutableStateOf(false),
    val enableBandstop50HzHarmonic: MutableState<Boolean> = mutableStateOf(false),
    val realtimeGraphParams: MutableState<RealTimeGraphParams>,
    val recording: MutableState<Boolean> = mutableStateOf(false),
    val loadingResources: MutableState<Boolean> = mutableStateOf(false)
)
