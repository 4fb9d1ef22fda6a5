package io.renreto.android.ui.timeseries

import androidx.compose.material.ScaffoldState
import androidx.compose.runtime.MutableState
import io.renreto.android.DashboardActivity
import io.renreto.common.ui.main.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Closes the task's record file. The snackbar that tells where it went is not waited for.
 */
suspend fun MutableState<Boolean>.stopRecording(context: Context, scaffoldState: ScaffoldState) {
    // With no task, only the recording flag is cleared.
    context.task.value?.stopRecording()
    value = false
    // The new scope on Dispatchers.Default lets this return at once, and the snackbar is not
    // cancelled together with the caller's scope.
    CoroutineScope(Dispatchers.Default).launch {
        scaffoldState.snackbarHostState.showSnackbar("记录已保存至 ${DashboardActivity.RECORDING_DIR}")
    }
}
