package io.renreto.android.ui.timeseries

import androidx.compose.material.ScaffoldState
import androidx.compose.runtime.MutableState
import io.renreto.common.ui.main.Context

/**
 * Closes a running recording first, then stops the task and clears it from the context.
 */
suspend fun stopTask(
    context: Context,
    working: MutableState<Boolean>,
    recording: MutableState<Boolean>,
    scaffoldState: ScaffoldState
) {
    // The recording is closed before stop, while the task still exists.
    if (recording.value) {
        recording.stopRecording(context, scaffoldState)
    }
    context.task.value?.stop()
    // Cleared only after stop, and from then on annotation taps find no task and add nothing.
    context.task.value = null
    working.value = false
}
