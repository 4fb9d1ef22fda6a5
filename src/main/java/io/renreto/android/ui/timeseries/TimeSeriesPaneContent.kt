/*
 * Works out one time window from the task's newest sample time and the graph parameters, then
 * passes it to the channel grid and to each channel window, so every graph shows the same span. A
 * polling loop updates the newest time every 40 ms, and each change recomposes the pane. The grid
 * and windows report focus through onFocused, which swaps the list of windows for a single taller
 * one.
 */
package io.renreto.android.ui.timeseries

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import io.renreto.common.ui.main.AppConfig
import io.renreto.common.ui.main.Context
import io.renreto.common.ui.main.timeseries.RTGridScatter
import io.renreto.common.ui.main.timeseries.RTGridScatterOptions
import io.renreto.common.ui.main.timeseries.RTWindow
import io.renreto.common.ui.main.timeseries.RTWindowOptions
import kotlinx.coroutines.delay

/**
 * The live graphs: the grid of all channels, then one window per channel, or only the focused
 * channel's window, taller. Redrawn about 25 times a second while shown.
 */
@Composable
fun TimeSeriesPaneContent(context: Context, size: DpSize) {
    val params = context.realtimeGraphParams.value
    // 1-based focused channel; 0 shows every channel.
    var focusedChannel by remember { mutableStateOf(0) }
    var latest by remember { mutableStateOf(0L) }
    // Keyed on context, so the loop restarts only for a new context and is cancelled when the pane
    // leaves composition. With no task, latest falls back to 0.
    LaunchedEffect(context) {
        while (true) {
            latest = context.task.value?.maxInterval?.second ?: 0L
            delay(40)
        }
    }
    // Timestamps are in microseconds; the window ends at the latest sample less the delay.
    val end = latest - params.delay
    // zoomTime is in seconds. For example, latest 10_000_000 with delay 0 and zoomTime 1.5 gives a
    // window from 8_500_000 to 10_000_000.
    val start = end - (params.zoomTime * 1_000_000).toLong()
    val samplingFrequency = context.currentConfig.value?.sr ?: AppConfig.sampleRating
    val onFocused = { channel: Int, focus: Boolean -> focusedChannel = if (focus) channel else 0 }

    Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
        RTGridScatter(
            context, focusedChannel, AppConfig.channelSize, start, end, params.delay, samplingFrequency,
            RTGridScatterOptions(DpSize(size.width, 140.dp), voltScale = params.voltScale, voltOrigin = params.voltOrigin),
            onFocused
        )
        // Focus numbers are 1-based, matching the 1..channelSize range used when no channel is
        // focused.
        val channels = if (focusedChannel > 0) listOf(focusedChannel) else (1..AppConfig.channelSize).toList()
        // A focused window fills the height less 200 dp, but never less than 240 dp. A 600 dp pane
        // gives 400 dp; a 400 dp pane gives 240 dp.
        val height = if (focusedChannel > 0) maxOf(size.height - 200.dp, 240.dp) else 96.dp
        channels.forEach { channel ->
            RTWindow(
                context, focusedChannel > 0, channel, start, end, params.delay, samplingFrequency,
                RTWindowOptions(DpSize(size.width, height), voltScale = params.voltScale, voltOrigin = params.voltOrigin),
                onFocused
            )
        }
    }
}
