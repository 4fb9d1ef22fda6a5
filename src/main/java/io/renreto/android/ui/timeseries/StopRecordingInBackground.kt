/*
 * Calls stopRecording with the receiver state, context and scaffold state on the IO dispatcher.
 * The caller suspends until it finishes, and its result is returned.
 */
package io.renreto.android.ui.timeseries

import androidx.compose.material.ScaffoldState
import androidx.compose.runtime.MutableState
import io.renreto.common.ui.main.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MutableState<Boolean>.stopRecordingInBackground(
    context: Context,
    scaffoldState: ScaffoldState
) = withContext(Dispatchers.IO) { stopRecording(context, scaffoldState) }
