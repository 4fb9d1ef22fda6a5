/*
 * Builds the zoom controls for the realtime graph: one slider each for time span, voltage origin
 * and voltage scale. They are laid out either stacked in a column or as two rounded pills in a
 * row. Each control keeps its own remembered slider position and, on every drag, writes the
 * derived value into the shared context.realtimeGraphParams.value, whose fields the labels read
 * back for display. The time and scale sliders move along a logarithmic position p, with the
 * stored value equal to (e^p - 1) times a constant, so small values get finer control near the
 * left end; the origin slider is linear. The two reset buttons write both the slider position and
 * the shared field so the two stay in step.
 */
package io.renreto.common.ui.main.timeseries

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Divider
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Slider
import androidx.compose.material.SliderDefaults
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import io.renreto.common.ui.FONT_WHITE
import io.renreto.common.ui.REALTIME_BG
import io.renreto.common.ui.main.Context
import kotlin.math.exp
import kotlin.math.ln

/**
 * The split flag picks the layout and is passed on to each control as fullwidth, so each control
 * can choose widths to match.
 */
@Composable
fun ZoomBar(context: Context, split: Boolean = false) {
    // Split mode stacks the three controls top to bottom, with 24dp of vertical padding around the
    // group.
    if (split) {
        Column(
            modifier = Modifier.padding(
                horizontal = 0.dp, vertical = 24.dp
            ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            ZoomTime(context, true)
            ZoomVoltOrigin(context, true)
            ZoomVoltScale(context, true)
        }
    } else {
        // Compact mode puts time in one 36dp-high pill and both voltage controls in a second pill,
        // 8dp apart; each pill is clipped to 6dp corners before its background is drawn, so the
        // background takes the rounded shape.
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            Row(
                modifier = Modifier
                    .height(36.dp)
                    .border(BorderStroke(0.dp, Color.Transparent))
                    .clip(shape = RoundedCornerShape(6.dp))
                    .background(REALTIME_BG),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically

            ) {
                ZoomTime(context, false)
            }
            Row(
                modifier = Modifier
                    .height(36.dp)
                    .border(BorderStroke(0.dp, Color.Transparent))
                    .clip(shape = RoundedCornerShape(6.dp))
                    .background(REALTIME_BG),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically

            ) {
                ZoomVoltOrigin(context, false)
                // A 1dp-wide, 28dp-tall rule separates origin from scale inside the shared pill.
                Divider(
                    Modifier
                        .size(1.dp, 28.dp)
                        .align(Alignment.CenterVertically)
                )
                ZoomVoltScale(context, false)
            }
        }
    }
}

@Composable
fun ZoomTime(context: Context, fullwidth: Boolean = false) {
    // Slider position is p = ln(zoomTime / 5.819 + 1), the inverse of the mapping in
    // onValueChange; it is computed from the stored zoomTime only when the control first enters
    // composition.
    val state =
        remember { mutableStateOf(ln((context.realtimeGraphParams.value.zoomTime / 5.819 + 1)).toFloat()) }
    Row(
        modifier = Modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The label box is 78dp wide when stacked and 64dp inside the pill.
        Row(
            modifier = Modifier
                .padding(
                    start = 8.dp, top = 2.dp, end = 0.dp, bottom = 2.dp
                )
                .width(if (fullwidth) 78.dp else 64.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top
        ) {
            // Shows the stored zoomTime with two decimals and an "s" suffix, e.g. 3.77s.
            Text(
                String.format(
                    "%.2fs",
                    context.realtimeGraphParams.value.zoomTime
                ), color = FONT_WHITE
            )
        }
        // With no valueRange given, the Slider uses 0..1, so zoomTime = (e^p - 1) * 5.819 runs
        // from 0s at p = 0 to about 10.00s at p = 1 ((2.71828 - 1) * 5.819 ≈ 9.999); the midpoint
        // p = 0.5 gives about 3.77s.
        Slider(
            value = state.value,
            onValueChange = {
                state.value = it
                context.realtimeGraphParams.value.zoomTime = ((exp(it) - 1) * 5.819).toFloat()
            },
            modifier = if (fullwidth) Modifier.width(256.dp) else Modifier.width(146.dp).padding(
                    start = 0.dp, top = 0.dp, end = 6.dp, bottom = 0.dp
                ),
            colors = SliderDefaults.colors(
                thumbColor = FONT_WHITE,
                activeTrackColor = FONT_WHITE,
                activeTickColor = FONT_WHITE
            )
        )
    }
}

@Composable
fun ZoomVoltScale(context: Context, fullwidth: Boolean = false) {
    // Uses the same logarithmic scheme as the time slider, with a factor of 2: p = ln(voltScale /
    // 2 + 1), so voltScale = 1.0 sits at p = ln 1.5 ≈ 0.405.
    val state = remember { mutableStateOf(ln(context.realtimeGraphParams.value.voltScale / 2 + 1)) }
    Row(
        modifier = Modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(
            modifier = Modifier
                .padding(
                    start = 8.dp, top = 2.dp, end = 0.dp, bottom = 2.dp
                )
                .width(78.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top
        ) {
            // Above 100 the factor is shown with no decimals, e.g. X44051 at the far right;
            // otherwise it is shown with one decimal, e.g. X1.0.
            Text(
                String.format(
                    if (context.realtimeGraphParams.value.voltScale > 100) "X%.0f" else "X%.1f",
                    context.realtimeGraphParams.value.voltScale
                ), color = FONT_WHITE
            )
        }
        // Over the 0.1..10 range, voltScale = (e^p - 1) * 2 runs from about 0.21 at p = 0.1 to
        // about 44051 at p = 10, which is why the label drops decimals for large values.
        Slider(
            value = state.value,
            onValueChange = {
                state.value = it
                context.realtimeGraphParams.value.voltScale = (exp(it) - 1) * 2
            },
            modifier = Modifier.width(256.dp),
            valueRange = 0.1f..10f,
            colors = SliderDefaults.colors(
                thumbColor = FONT_WHITE,
                activeTrackColor = FONT_WHITE,
                activeTickColor = FONT_WHITE
            )
        )
        // Reset sets p = ln 1.5, which the drag mapping turns into (1.5 - 1) * 2 = 1.0, matching
        // the voltScale written here so slider and label agree.
        IconButton(
            modifier = Modifier
                .padding(
                    start = 0.dp, top = 0.dp, end = 6.dp, bottom = 0.dp
                ),
            onClick = {
                state.value = ln(1.5f)
                context.realtimeGraphParams.value.voltScale = 1.0f
            },
            content = {
                Icon(
                    painterResource("drawable/refresh_24px.svg"),
                    contentDescription = "reset",
                    tint = FONT_WHITE
                )
            }
        )
    }
}

@Composable
fun ZoomVoltOrigin(context: Context, fullwidth: Boolean = false) {
    // The origin slider is linear: its position is the stored voltOrigin itself.
    val state = remember { mutableStateOf(context.realtimeGraphParams.value.voltOrigin) }
    Row(
        modifier = Modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(
            modifier = Modifier
                .padding(
                    start = 8.dp, top = 2.dp, end = 0.dp, bottom = 2.dp
                )
                .width(78.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top
        ) {
            // maxLines = 1 keeps values such as -10.00mV from wrapping inside the 78dp label box.
            Text(
                String.format(
                    "%.2fmV",
                    context.realtimeGraphParams.value.voltOrigin
                ), color = FONT_WHITE,
                maxLines = 1
            )
        }
        // Each drag writes the position straight through as the new voltOrigin, limited to
        // -10..10; the width follows fullwidth, 256dp when stacked or 128dp in the pill.
        Slider(
            value = state.value,
            onValueChange = {
                state.value = it
                context.realtimeGraphParams.value.voltOrigin = it
            },
            modifier = Modifier.width(if (fullwidth) 256.dp else 128.dp),
            valueRange = -10f..10f,
            colors = SliderDefaults.colors(
                thumbColor = FONT_WHITE,
                activeTrackColor = FONT_WHITE,
                activeTickColor = FONT_WHITE
            )
        )
        // Reset zeroes both the slider and voltOrigin and also sets voltOriginResetRequire; in
        // this file only this button sets that flag, never a drag.
        IconButton(
            modifier = Modifier
                .padding(
                    start = 0.dp, top = 0.dp, end = 6.dp, bottom = 0.dp
                ),
            onClick = {
                state.value = 0f
                context.realtimeGraphParams.value.voltOrigin = 0f
                context.realtimeGraphParams.value.voltOriginResetRequire = true
            },
            content = {
                Icon(
                    painterResource("drawable/keyboard_double_arrow_up_24px.svg"),
                    contentDescription = "reset",
                    tint = FONT_WHITE
                )
            }
        )
    }
}
