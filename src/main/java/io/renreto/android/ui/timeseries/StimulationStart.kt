/*
 * Runs the caller's stimulation-start callback on the IO dispatcher after logging to stdout.
 */
package io.renreto.android.ui.timeseries

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun stimulationStart(onStimulationStartClick: () -> Unit) {
    withContext(Dispatchers.IO) {
        println("[ConnectionBar] Stim start!")
        onStimulationStartClick()
    }
}
