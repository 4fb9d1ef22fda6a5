/*
 * Starts recording on the context's current task on the default dispatcher, using the loaded
 * config's sample rate when present, then sets the caller's recording flag.
 */
package io.renreto.android.ui.timeseries

import android.util.Log
import androidx.compose.runtime.MutableState
import io.renreto.android.DashboardActivity
import io.renreto.common.ui.main.AppConfig
import io.renreto.common.ui.main.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun startRecording(context: Context, recording: MutableState<Boolean>) {
    withContext(Dispatchers.Default) {
        var sampleRating = AppConfig.sampleRating
        if (context.currentConfig.value != null) {
            sampleRating = context.currentConfig.value!!.sr
        }
        Log.i("BCI ConnectionBar", "Record dir: ${DashboardActivity.RECORDING_DIR}")
        context.task.value?.startRecording(sampleRating, DashboardActivity.RECORDING_DIR)
        // Set even when no task exists, since the call above is skipped on null.
        recording.value = true
    }
}
