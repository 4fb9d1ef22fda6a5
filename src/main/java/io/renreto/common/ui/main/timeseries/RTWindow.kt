/*
 * Draws one channel of a recorded signal as a Compose card: a channel button on the left and a
 * canvas holding the trace, shaded packet-loss ranges, a time ruler and three voltage labels. On
 * each composition it pulls the samples for start..end from the context's task and maps each
 * voltage to a vertical Dp position with voltToGraphDp. The canvas then turns timestamps into
 * pixel columns using the time span per pixel. graphDpToVolt is the inverse mapping and gives the
 * voltages shown on the top and bottom label rows. Focus changes go upward through onFocused, and
 * when focused is true a close button is laid over the card's top-left corner.
 */
package io.renreto.common.ui.main.timeseries

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.Canvas
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.OutlinedButton
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import core.timeRangeAt

import io.renreto.common.ui.FONT_WHITE
import io.renreto.common.ui.YELLOW_DARK
import io.renreto.common.ui.main.Context

/**
 * Translucent and drawn after the trace, so samples inside a shaded range stay visible.
 */
private val PACKET_LOSS_COLOR = Color.DarkGray.copy(alpha = 0.4f)

/**
 * channel is 1-based: the button shows it as given, while the data lookup passes channel - 1.
 * start and end share the units of the returned timestamps, and when they are equal all canvas
 * drawing is skipped.
 */
@Composable
fun RTWindow(
    context: Context,
    focused: Boolean = false,
    channel: Int,
    start: Long,
    end: Long,
    delay: Int,
    samplingFrequency: Int,
    options: RTWindowOptions,
    onFocused: (Int, Boolean) -> Unit
) {

    // Seeded from options once. remember has no key, so a later options.backgroundColor does not
    // replace it while this composable stays in the composition.
    val backgroundColor = remember { mutableStateOf(options.backgroundColor) }
    // Toggled by the channel button; while it is true, the card background switches to
    // YELLOW_DARK.
    val sidebarActive = remember { mutableStateOf(false) }

    // Both paths are kept across redraws and reset at the start of each draw, so old segments do
    // not pile up.
    val graphPath = remember { Path() }
    val rulerPath = remember { Path() }

    val voltScale = options.voltScale

    val graphYMiddleAt = options.canvasSize.height / 2
    val graphYMax = options.canvasSize.height
    val graphXMax = options.canvasSize.width

    // Dp per voltage unit. Example: with a 350dp canvas and voltScale 1, scale is 0.1, so 1000
    // units span 100dp.
    val scale = graphYMax.value / 3500f * voltScale
    val originValue = options.voltOrigin * 3.5f * voltScale
    // Baseline taken from the middle row. With voltOrigin 0 it equals the middle itself, so
    // voltage 0 lands on the centre line.
    val yOffset = graphYMiddleAt.value - originValue
    val rulerSpace = 48.dp
    // Width left for the trace after the ruler column. The canvas is sized from it, and its pixel
    // value sets the time per pixel.
    val canvasRealWidth = graphXMax - rulerSpace


    // Without a task, the series holds a single sample at time 0 and 0dp, which keeps the canvas's
    // non-empty check true.
    val graphData = if (context.task.value != null) {
        val (tSequence, volts) = context.task.value!!.getTimeSequence(
            channel - 1,
            start,
            end,
            context.enableBandstop50Hz.value,
            context.enableBandstop50HzHarmonic.value
        )

        // values outside the canvas are pinned just beyond its edges
        val voltSequence = volts.map {
            // Example with scale 0.1 and offset 175 on a 350dp canvas: voltage 1000 maps to 350 -
            // (100 + 175) = 75dp, and voltage 0 maps to 175dp, the middle.
            var graphY = voltToGraphDp(it, scale, yOffset, graphYMax)
            if (graphY < 0.dp) {
                graphY = -10.dp
            } else if (graphY > graphYMax) {
                graphY = graphYMax + 10.dp
            }
            graphY
        }.toTypedArray()

        Pair(tSequence, voltSequence)
    } else {
        val tSequence = LongArray(1)
        val voltSequence = arrayOf(0.dp)
        Pair(tSequence, voltSequence)
    }

    // Rows for the top and bottom voltage labels; graphDpToVolt reads back which voltage sits at
    // each row.
    val voltScaleTop = 10.dp
    val voltScaleBottom = graphYMax - 12.dp

    // Divided by 1000 before formatting. The labels below print values over 1 with an mV suffix
    // and otherwise multiply back by 1000 for a μV suffix.
    val microVoltScaleTop = graphDpToVolt(voltScaleTop, scale, yOffset, graphYMax) / 1000
    val microVoltScaleBottom = graphDpToVolt(voltScaleBottom, scale, yOffset, graphYMax) / 1000

    val timeRange = timeRangeAt(start, end)
    val textMeasurer = rememberTextMeasurer()

    // Callbacks are remembered with their inputs as keys, so the same lambda instances are passed
    // on each recomposition while channel and onFocused stay the same.
    val onFocus: () -> Unit = remember(onFocused, channel) {
        { onFocused(channel, true) }
    }

    val onToggleSidebar: () -> Unit = remember(sidebarActive) {
        { sidebarActive.value = !sidebarActive.value }
    }

    val onBlur: () -> Unit = remember(onFocused, channel) {
        { onFocused(channel, false) }
    }

    Box {
        // Clicking anywhere on the card reports focus. The clip comes before background and
        // clickable, so both follow the rounded shape.
        Row(
            modifier = Modifier
                .padding(options.margin)
                .clip(RoundedCornerShape(6.dp))
                .background(if (sidebarActive.value) YELLOW_DARK else backgroundColor.value)
                .clickable(onClick = onFocus),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Ruler column, rulerSpace wide; the canvas is sized to graphXMax minus the same
            // amount.
            Box(
                modifier = Modifier.width(rulerSpace),
                contentAlignment = Alignment.CenterEnd
            ) {
                OutlinedButton(
                    onClick = onToggleSidebar,
                    modifier = Modifier.size(36.dp),
                    shape = CircleShape,
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = FONT_WHITE, backgroundColor = Color.Transparent),
                    contentPadding = PaddingValues(0.dp)
                ) {
                    Text(text = channel.toString())
                }
            }

            Canvas(
                modifier = Modifier
                    .padding(options.padding)
                    .clipToBounds()
                    .size(graphXMax - rulerSpace, graphYMax)
            ) {
                // A zero span would make step zero and break the divisions by step and by end -
                // start below, so nothing is drawn then.
                if (graphData.second.isNotEmpty() && end != start) {

                    val pxMiddle = graphYMiddleAt.toPx()
                    val pxBottom = (graphYMax - 2.dp).toPx()
                    val pxHeight = graphYMax.toPx()
                    val pxMax = canvasRealWidth.toPx()

                    graphPath.reset()
                    graphPath.moveTo(0F, graphData.second[0].toPx())
                    // Time per pixel. Example: a span of 1,000,000 over 500px gives a step of
                    // 2000, so a timestamp 3000 after start lands in column 1.
                    val step = (end - start) / pxMax

                    // Only the first sample falling in each new pixel column adds a vertex, which
                    // keeps the path to about one vertex per column. Samples in column 0 are
                    // covered by the moveTo above.
                    var xDpPrevious = 0

                    graphData.first.forEachIndexed { index, xUsec ->

                        val seqStart = xUsec - start
                        val xDp = (seqStart / step).toInt()
                        if (xDpPrevious != xDp) {
                            graphPath.lineTo(xDp.toFloat(), graphData.second[index].toPx())
                            xDpPrevious = xDp
                        }
                    }

                    drawPath(
                        path = graphPath,
                        color = options.color,
                        style = Stroke(width = (if (options.boldLine) 1.2 else 0.5).dp.toPx())
                    )

                    // Example: at 500 Hz stepUsecs is 2,000,000 / 500 = 4000, so any gap over 4000
                    // between neighbouring timestamps is shaded. A samplingFrequency of 0 would
                    // throw on this integer division.
                    if (options.showPacketLoss) {
                        // a gap longer than two sample periods counts as packet loss
                        val stepUsecs = (2000000 / samplingFrequency)
                        val packetLosses = ArrayList<Pair<Long, Long>>()

                        var packetLossTsStart = 0L
                        var packetInLoss = false

                        for (pos in 1 until graphData.first.size) {
                            val ts = graphData.first[pos - 1]
                            val tsNext = graphData.first[pos]

                            // A range closes at the later timestamp of the first short interval
                            // after the gap. Only closed ranges are added, so a gap still open at
                            // the last sample is not shaded.
                            if (tsNext - ts <= stepUsecs) {
                                if (packetInLoss) {
                                    packetInLoss = false
                                    packetLosses.add(Pair(packetLossTsStart, tsNext))
                                }
                            } else {
                                // The first oversized interval sets the start, so several large
                                // gaps in a row are shaded as one range from the first of them.
                                if (!packetInLoss) packetLossTsStart = ts
                                packetInLoss = true
                            }
                        }

                        packetLosses.forEach { tsRange ->
                            val xStart = (tsRange.first - start) / step
                            val xEnd = (tsRange.second - start) / step

                            drawRect(
                                PACKET_LOSS_COLOR,
                                topLeft = Offset(xStart, 0F),
                                size = Size(xEnd - xStart, pxHeight)
                            )
                        }
                    }

                    // Pixels between ruler ticks, and how many ticks cover the span plus one.
                    // Example: a span of 10,000,000, a tick time of 2,000,000 and 500px give ticks
                    // 100px apart and 6 ticks.
                    val timeStep = (timeRange.time() * pxMax) / (end - start)
                    val numSteps = ((end - start) / timeRange.time() + 1).toInt()
                    val labelBox = Size(48.dp.toPx(), 20.dp.toPx())
                    // Larger text when the window is focused.
                    val fontSize = if (focused) 9.sp else 6.sp

                    rulerPath.reset()
                    rulerPath.moveTo(0F, pxMiddle)

                    // Volt labels start 72dp left of the canvas's right edge; with a 48dp
                    // right-aligned box, their text ends 24dp before the edge.
                    val lastLabelPosition = (graphXMax - rulerSpace - 72.dp).toPx()

                    rulerPath.lineTo(pxMax, pxMiddle)

                    // Above 1.0 the value is printed as mV with two decimals; otherwise it is
                    // scaled by 1000 and printed as μV with one.
                    val labelZero = if (options.voltOrigin > 1.0F) {
                        String.format("%.2fmV", options.voltOrigin)
                    } else {
                        String.format("%.1f\u03BCV", options.voltOrigin * 1000)
                    }

                    drawText(
                        textMeasurer = textMeasurer,
                        text = labelZero,
                        topLeft = Offset(lastLabelPosition, pxMiddle),
                        style = TextStyle(
                            color = Color.Gray,
                            fontSize = fontSize,
                            textAlign = TextAlign.Right
                        ),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        size = labelBox,
                    )

                    val topScale = if (microVoltScaleTop > 1.0) {
                        String.format("%.2fmV", microVoltScaleTop)
                    } else {
                        String.format("%.1f\u03BCV", microVoltScaleTop * 1000)
                    }

                    drawText(
                        textMeasurer = textMeasurer,
                        text = topScale,
                        topLeft = Offset(lastLabelPosition, voltScaleTop.toPx()),
                        style = TextStyle(
                            color = Color.Gray,
                            fontSize = fontSize,
                            textAlign = TextAlign.Right
                        ),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        size = labelBox,
                    )

                    // The bottom row uses a negative threshold, so only values below -1.0 get the
                    // mV form.
                    val bottomScale = if (microVoltScaleBottom < -1.0) {
                        String.format("%.2fmV", microVoltScaleBottom)
                    } else {
                        String.format("%.1f\u03BCV", microVoltScaleBottom * 1000)
                    }

                    drawText(
                        textMeasurer = textMeasurer,
                        text = bottomScale,
                        topLeft = Offset(lastLabelPosition, voltScaleBottom.toPx()),
                        style = TextStyle(
                            color = Color.Gray,
                            fontSize = fontSize,
                            textAlign = TextAlign.Right
                        ),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        size = labelBox,
                    )

                    // Ticks count leftward from the right edge, measured back from end, so labels
                    // carry a minus sign. In the example above they sit at 400, 300, 200, 100, 0
                    // and -100px, and the last is cut off by clipToBounds.
                    for (i in 1..numSteps) {
                        val posStepX = pxMax - (timeStep * i)
                        // The ruler already runs the full width, so these lineTo calls walk back
                        // along the same row one tick at a time.
                        rulerPath.lineTo(posStepX, pxMiddle)
                        drawCircle(
                            color = Color.Gray,
                            radius = 4F,
                            center = Offset(
                                posStepX,
                                pxMiddle
                            )
                        )

                        val text = "-${timeRange.label(i)}"
                        // Each tick label is centred on its tick. Its 20dp box straddles the row
                        // 2dp above the bottom, so part of it falls outside the canvas and is
                        // clipped.
                        drawText(
                            textMeasurer = textMeasurer,
                            text = text,
                            topLeft = Offset(
                                posStepX - (labelBox.width / 2),
                                pxBottom - labelBox.height / 2
                            ),
                            style = TextStyle(
                                color = Color.Gray,
                                fontSize = fontSize,
                                textAlign = TextAlign.Center
                            ),
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            size = labelBox,
                        )
                    }

                    // Drawn last, so the ruler line lies over the trace and the shading.
                    drawPath(
                        path = rulerPath,
                        color = Color.Gray,
                        style = Stroke(width = 0.5.dp.toPx())
                    )
                }
            }
        }

        // Placed in the same Box, so the close button sits over the card's top-left rather than
        // beside it. It reports loss of focus through onBlur.
        if (focused) {

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(options.margin),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                Box(
                    modifier = Modifier
                        .padding(start = 12.dp, top = 4.dp),
                    contentAlignment = Alignment.TopStart
                ) {

                    OutlinedButton(
                        onClick = onBlur,
                        modifier = Modifier.size(36.dp),
                        shape = CircleShape,
                        border = BorderStroke(0.dp, Color.Transparent),
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = Color.Gray),
                        contentPadding = PaddingValues(8.dp),
                        content = RTWindowIcons.closeIcon
                    )
                }
            }
        }
    }
}

/**
 * Flips the axis: Dp grow downward, so larger voltages give smaller y. Values are not clamped
 * here; RTWindow pins them.
 */
private fun voltToGraphDp(volt: Double, scale: Float, offset: Float, height: Dp): Dp {
    return height - Dp((volt * scale + offset).toFloat())
}

/**
 * Inverse of voltToGraphDp for the same scale, offset and height. Example: 75dp on a 350dp canvas
 * with scale 0.1 and offset 175 gives (275 - 175) / 0.1 = 1000.
 */
private fun graphDpToVolt(dp: Dp, scale: Float, offset: Float, height: Dp): Double {
    return (((height - dp).value - offset) / scale).toDouble()
}
