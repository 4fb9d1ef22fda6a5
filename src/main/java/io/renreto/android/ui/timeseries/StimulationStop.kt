/*
 * Runs the caller's stimulation-stop callback on the IO dispatcher, suspending until it returns.
 */
package io.renreto.android.ui.timeseries

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun stimulationStop(onStimulationStopClick: () -> Unit) {
    withContext(Dispatchers.IO) {
        onStimulationStopClick()
    }
}
