/*
 * Creates a task for the current Bluetooth device and publishes it on the context before starting
 * it.
 */
package io.renreto.android.ui.timeseries

import io.renreto.common.core.service.Device
import io.renreto.common.core.task.Task
import io.renreto.common.ui.main.AppConfig
import io.renreto.common.ui.main.Context

/**
 * 現在の Bluetooth デバイス状態からタスクを生成・開始する。
 */
suspend fun startTask(context: Context) {
    // Throws if no device is set.
    val device: Device = context.currentBleDevice.value!!
    val task = Task(device)

    context.task.value = task
    // Uses the app-wide default when no current config is loaded.
    val sampleRating = context.currentConfig.value?.sr ?: AppConfig.sampleRating
    task.start(sampleRating)
    println("[ConnectionBar] Task start!")
}
