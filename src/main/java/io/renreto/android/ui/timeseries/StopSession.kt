/*
 * Ends a session on the IO dispatcher by first stopping the task, then closing the Bluetooth
 * connection, giving both steps the same shared flags and scaffold state.
 */
package io.renreto.android.ui.timeseries

import androidx.compose.material.ScaffoldState
import androidx.compose.runtime.MutableState
import io.renreto.common.core.service.Bluetooth
import io.renreto.common.ui.main.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun stopSession(
    context: Context,
    working: MutableState<Boolean>,
    recording: MutableState<Boolean>,
    scaffoldState: ScaffoldState,
    bluetooth: Bluetooth,
    connected: MutableState<Boolean>
) {
    // Suspends the caller until both steps, run in order, finish.
    withContext(Dispatchers.IO) {
        stopTask(context, working, recording, scaffoldState)
        stopConnection(
            bluetooth,
            connected,
            context,
            working,
            recording,
            scaffoldState
        )
    }
}
