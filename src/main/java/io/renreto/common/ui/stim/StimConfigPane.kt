/*
 * Builds a stimulation setup panel in Compose. A row of three toggle buttons picks the waveform
 * type, and below it a form for that type edits its parameters with sliders. Each form keeps its
 * own draft copy of the values and passes a new parameter object up only when its save button is
 * pressed. The outer pane stores that object and reports a Stimulation that pairs the selected
 * type with that type's saved parameters; picking a type also reports at once, using whatever was
 * last saved for it. A shared slider helper maps slider positions to and from each value range.
 */
package io.renreto.common.ui.stim

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.OutlinedButton
import androidx.compose.material.Slider
import androidx.compose.material.SliderDefaults
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.renreto.common.core.service.Stimulation
import io.renreto.common.core.service.StimulationConstantParams
import io.renreto.common.core.service.StimulationParams
import io.renreto.common.core.service.StimulationSinParams
import io.renreto.common.core.service.StimulationSquareParams
import io.renreto.common.core.service.StimulationType
import io.renreto.common.ui.BLUE
import io.renreto.common.ui.FONT_WHITE
import io.renreto.common.ui.GRAY
import io.renreto.common.ui.RED

/**
 * Keeps one saved parameter set per type, so switching away and back restores the last saved
 * values for that type instead of resetting them. onStimulationChange is called after every type
 * switch and every save, never on the initial composition.
 */
@Composable
fun StimulationConfigPane(onStimulationChange: (Stimulation) -> Unit) {
    // stimulation
    var type by remember { mutableStateOf(StimulationType.SIN) }
    // Defaults are in the forms' stored units, 1000 times the slider value for current, time and
    // frequency. For example, 1000000 shows as 1000 on the amplitude and duration sliders, and
    // 5000f shows as 5 Hz.
    var paramSin by remember { mutableStateOf(StimulationSinParams(1000000, 1000000, 5000f, 0)) }
    var paramSquare by remember { mutableStateOf(StimulationSquareParams(1000000, 1000000, 100, 400, false)) }
    var paramConstant by remember { mutableStateOf(StimulationConstantParams(1000000, 1000000)) }
    // The lambda reads the delegated state when it is invoked, not when it is created, so a
    // handler that first assigns type or a parameter set and then calls it reports the new value.
    val onChange = {
        val params: StimulationParams = when (type) {
            StimulationType.SIN -> paramSin
            StimulationType.SQUARE -> paramSquare
            StimulationType.CONSTANT -> paramConstant
        }
        onStimulationChange(Stimulation(type, params))
    }
    // UI
    Column(
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 0.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Selecting the type that is already active still reassigns it and reports again.
            SimpleRadioButton("正弦", type == StimulationType.SIN) { type = StimulationType.SIN; onChange() }
            SimpleRadioButton("方波", type == StimulationType.SQUARE) { type = StimulationType.SQUARE; onChange() }
            SimpleRadioButton("恒电流", type == StimulationType.CONSTANT) { type = StimulationType.CONSTANT; onChange() }
        }
        Box(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 0.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // Only the form for the current type is in composition. Switching type disposes the
            // others, so their unsaved slider edits are dropped, and a form is re-seeded from the
            // saved parameters when it is shown again.
            when (type) {
                StimulationType.SIN -> StimConfigSin(paramSin) { paramSin = it; onChange() }
                StimulationType.SQUARE -> StimConfigSquare(paramSquare) { paramSquare = it; onChange() }
                StimulationType.CONSTANT -> StimConfigConstant(paramConstant) { paramConstant = it; onChange() }
            }
        }
    }
}

@Composable
fun StimConfigSin(initialValue: StimulationSinParams, onValueChange: (StimulationSinParams) -> Unit) {
    // remember seeds these drafts from initialValue only on first composition; a later, different
    // initialValue is ignored while this form stays shown.
    var current by remember { mutableStateOf(initialValue.current) }
    var time by remember { mutableStateOf(initialValue.time) }
    var frequency by remember { mutableStateOf(initialValue.frequency) }
    var phase by remember { mutableStateOf(initialValue.phase) }
    // Starts true, so the save button is red until the first save. Any slider move sets it back to
    // true, and saving turns the button blue.
    var changed by remember { mutableStateOf(true) }
    Column(
        modifier = Modifier.padding(horizontal = 0.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // The slider works in displayed units and the draft holds 1000 times that, truncated by
        // toInt: dragging to 12.3456 stores 12345.
        SimpleSlider("幅值(uA)", 0f..2500f, current / 1000f, "uA") { current = (it * 1000).toInt(); changed = true }
        SimpleSlider("总时长(s)", 0f..1000f, time / 1000f, "s") { time = (it * 1000).toInt(); changed = true }
        // frequency is a Float, stored 1000x the displayed Hz like the others, without truncation.
        SimpleSlider("频率(Hz)", 0f..1000f, frequency / 1000, "Hz") { frequency = (it * 1000); changed = true }
        // Phase, like the square intervals, is stored in the displayed ms directly with no
        // scaling, truncated to a whole number.
        SimpleSlider("相位(ms)", 0f..1000f, phase.toFloat(), "ms") { phase = it.toInt(); changed = true }
        Button(
            onClick = {
                changed = false
                onValueChange(StimulationSinParams(current, time, frequency, phase))
            },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 12.dp).height(48.dp),
            colors = ButtonDefaults.buttonColors(backgroundColor = if (changed) RED else BLUE)
        ) {
            Text("保存", fontSize = 14.sp)
        }
    }
}

@Composable
fun StimConfigSquare(initialValue: StimulationSquareParams, onValueChange: (StimulationSquareParams) -> Unit) {
    var current by remember { mutableStateOf(initialValue.current) }
    var time by remember { mutableStateOf(initialValue.time) }
    // alternate has no control in this form, so it is passed back unchanged from initialValue on
    // every save.
    var alternate by remember { mutableStateOf(initialValue.alternate) }
    var intervalA by remember { mutableStateOf(initialValue.intervalA) }
    var intervalB by remember { mutableStateOf(initialValue.intervalB) }
    var changed by remember { mutableStateOf(true) }
    Column(
        modifier = Modifier.padding(horizontal = 0.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        SimpleSlider("幅值(uA)", 0f..2500f, current / 1000f, "uA") { current = (it * 1000).toInt(); changed = true }
        SimpleSlider("总时长(s)", 0f..1000f, time / 1000f, "s") { time = (it * 1000).toInt(); changed = true }
        SimpleSlider("单周期持续时间(ms)", 0f..1000f, intervalA.toFloat(), "ms") { intervalA = it.toInt(); changed = true }
        SimpleSlider("间隔时间(ms)", 0f..1000f, intervalB.toFloat(), "ms") { intervalB = it.toInt(); changed = true }
        Button(
            onClick = {
                changed = false
                onValueChange(StimulationSquareParams(current, time, intervalA, intervalB, alternate))
            },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 12.dp).height(48.dp),
            colors = ButtonDefaults.buttonColors(backgroundColor = if (changed) RED else BLUE)
        ) {
            Text("保存", fontSize = 14.sp)
        }
    }
}

@Composable
fun StimConfigConstant(initialValue: StimulationConstantParams, onValueChange: (StimulationConstantParams) -> Unit) {
    // Follows the same draft-then-save pattern as the sine form, with only amplitude and duration.
    var current by remember { mutableStateOf(initialValue.current) }
    var time by remember { mutableStateOf(initialValue.time) }
    var changed by remember { mutableStateOf(true) }
    Column(
        modifier = Modifier.padding(horizontal = 0.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        SimpleSlider("幅值(uA)", 0f..2500f, current / 1000f, "uA") { current = (it * 1000).toInt(); changed = true }
        SimpleSlider("总时长(s)", 0f..1000f, time / 1000f, "s") { time = (it * 1000).toInt(); changed = true }
        Button(
            onClick = {
                changed = false
                onValueChange(StimulationConstantParams(current, time))
            },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 12.dp).height(48.dp),
            colors = ButtonDefaults.buttonColors(backgroundColor = if (changed) RED else BLUE)
        ) {
            Text("保存", fontSize = 14.sp)
        }
    }
}

@Composable
fun SimpleRadioButton(
    text: String,
    active: Boolean,
    onClick: () -> Unit
) {
    // Active and inactive buttons differ only in fill, because the border is transparent and the
    // text color is fixed.
    val colors = ButtonDefaults.outlinedButtonColors(
        backgroundColor = if (active) BLUE else GRAY,
        contentColor = FONT_WHITE
    )
    OutlinedButton(
        onClick = onClick,
        border = BorderStroke(1.dp, Color.Transparent),
        colors = colors
    ) {
        Text(
            text = text,
            color = FONT_WHITE,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

@Composable
fun SimpleSlider(
    label: String,
    range: ClosedRange<Float>,
    value: Float,
    unit: String,
    onValueChange: (Float) -> Unit,
) {
    // Weights split the row 1:3:1 among label, slider and readout.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold
        )
        // The slider uses its default 0..1 scale, so value is normalised into a fraction, and each
        // drag fraction is mapped back into range before onValueChange is called. With 0..2500, a
        // value of 1000 gives 0.4, and a drag to 0.5 reports 1250. range needs endInclusive
        // greater than start; otherwise the division yields a non-finite fraction.
        Slider(
            value = (value - range.start) / (range.endInclusive - range.start),
            onValueChange = { onValueChange(range.start + it * (range.endInclusive - range.start)) },
            modifier = Modifier.weight(3f),
            colors = SliderDefaults.colors(
                thumbColor = BLUE,
                activeTrackColor = BLUE,
                activeTickColor = BLUE,
            )
        )
        // The readout rounds to a whole number using the default locale, so a stored 12345, passed
        // in as 12.345, reads 12.
        Text(
            text = "%.0f$unit".format(value),
            modifier = Modifier.weight(1f),
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Right,
        )
    }
}
