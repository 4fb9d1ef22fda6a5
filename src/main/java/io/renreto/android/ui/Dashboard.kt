/*
 * Builds the dashboard screen: a top connection bar starts and stops stimulation on the current
 * BLE device, and the body shows either a stimulation config pane or a time-series view. Three
 * remembered states link the parts: mode picks the body and whether the zoom bar appears,
 * stimulation is filled by the config pane and read by start, and stimulating holds the device's
 * reported result and is passed to the bar. Start and stop calls run on the IO dispatcher inside
 * coroutines tied to the top bar's composition.
 */
package io.renreto.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Scaffold
import androidx.compose.material.ScaffoldState
import androidx.compose.material.SnackbarHost
import androidx.compose.material.rememberScaffoldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp

import io.renreto.android.ui.timeseries.ConnectionBar
import io.renreto.android.ui.timeseries.TimeSeriesPaneContent
import io.renreto.common.core.service.Bluetooth
import io.renreto.common.core.service.Stimulation
import io.renreto.common.core.service.StimulationSinParams
import io.renreto.common.core.service.StimulationType
import io.renreto.common.ui.main.Context
import io.renreto.common.ui.main.timeseries.ZoomBar
import io.renreto.common.ui.stim.StimulationConfigPane

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun Dashboard(context: Context, bluetooth: Bluetooth) {
    // One scaffold state is handed to both the Scaffold and ConnectionBar, and its snackbar host
    // state feeds the SnackbarHost below.
    val scaffoldState: ScaffoldState = rememberScaffoldState()
    // false shows the time series with the zoom bar; true shows the stimulation config pane, and
    // ConnectionBar flips it through changeMode.
    var mode : Boolean by remember { mutableStateOf(false) }
    // Changed only by the device's replies in start and stop, never set directly by the UI.
    var stimulating : Boolean by remember { mutableStateOf(false) }
    // Remembered state, so a recomposition keeps the parameters last set
    var stimulation : Stimulation by remember { mutableStateOf(Stimulation(StimulationType.SIN, StimulationSinParams(1000000, -1, 1.0f, 0))) }
    val background = MaterialTheme.colors.background

    Scaffold(scaffoldState = scaffoldState,
        topBar = {
            val scope = rememberCoroutineScope()
            ConnectionBar(context = context, bluetooth = bluetooth, scaffoldState = scaffoldState, mode = mode, stimulating = stimulating, changeMode = { mode = it },
                start = {
                    scope.launch {
                        withContext(Dispatchers.IO) {
                            // With no current device the chain yields null and stimulating is left
                            // as it was; otherwise it takes the Boolean that startStimulation
                            // returns.
                            context.currentBleDevice.value?.startStimulation(stimulation)?.let { stimulating = it }
                        }
                    }
                },
                stop = {
                    scope.launch {
                        withContext(Dispatchers.IO) {
                            // Only a true reply clears stimulating, so a false reply leaves it
                            // true.
                            context.currentBleDevice.value?.stopStimulation()?.let { if(it) stimulating = false }
                        }
                    }
                }
            )
        },
        bottomBar = {
            if(!mode) ZoomBar(context, true)
        },
        snackbarHost = { SnackbarHost(scaffoldState.snackbarHostState, Modifier.fillMaxWidth()) },
        backgroundColor = background,
        content = {
            Column(
                modifier = Modifier.fillMaxSize().padding(it),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                if(mode) {
                    // Sets the state that start reads; nothing composed reads it, so this does not
                    // recompose.
                    StimulationConfigPane { stimulation = it }
                } else {
                    // The pane gets the full window width and the window height less 64.dp.
                    TimeSeriesPaneContent(context, DpSize(context.windowSize.value.width, context.windowSize.value.height - 64.dp))
                }
                // Fixed 68.dp empty block at the bottom of the column, under either pane.
                Box(modifier = Modifier.fillMaxWidth().height(68.dp))
            }
        }
    )
}
