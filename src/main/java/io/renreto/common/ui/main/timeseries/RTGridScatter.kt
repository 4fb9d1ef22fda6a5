/*
 * Draws a multi-channel heat strip in Compose, where each sample becomes a colored cell along the
 * time axis. The cell's tint shows the sample's sign and its darkness shows the amplitude. A round
 * toggle button controls the shared active state. While it is on, composition pulls each channel's
 * time sequence for start to end from the context task, using the two 50Hz bandstop flags, and
 * records the task start and the most common sample interval. Clicking a row reports a focus
 * change through onFocused, and the focused row is drawn twice as tall. A ruler under the rows
 * marks steps back in time from the right edge, drawn with a remembered Path.
 */
package io.renreto.common.ui.main.timeseries

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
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
import io.renreto.common.ui.FONT_GRAY
import io.renreto.common.ui.FONT_WHITE
import io.renreto.common.ui.main.Context
import kotlin.math.abs

private val PACKET_LOSS_COLOR = Color.DarkGray.copy(alpha = 0.4f)

/**
 * Maps a sample to a cell color. The sample's graph height, divided by the full graph height and
 * capped at 1, darkens the color, and the sign picks the tint. With a 140dp graph and scale 0.01,
 * a value of 3500 gives 35dp, a = 0.25, r = 192, g = 120, b = 96, which is reddish. Zero and
 * negative values swap red and blue, so zero gives the light blue (127, 159, 255). Alpha is fixed
 * at 180 of 255.
 */
private fun voltToGraphColor(volt: Double, scale: Float, height: Dp): Color {

    val p = (scale * volt).toFloat().dp
    val a = abs(p / height).let { if (it > 1f) 1f else it }

    val r = 255 - (a * 255).toInt()
    val g = r / 1.6
    val b = r / 2

    return if(volt>0) Color(red = r, green = g.toInt(), blue = b, alpha = 180) else
        Color(red = b, green = g.toInt(), blue = r, alpha = 180)

}

/**
 * Converts a value to a y position measured from the top, so larger values sit higher, and offset
 * lifts the zero line above the bottom edge.
 */
private fun voltToGraphDp(volt: Double, scale: Float, offset: Float, height: Dp): Dp {
    return height - (volt * scale + offset).toFloat().dp
}

/**
 * Inverse of voltToGraphDp: it takes the distance above the bottom edge, subtracts the offset and
 * divides by scale to give back the value.
 */
private fun graphDpToVolt(dp: Dp, scale: Float, offset: Float, height: Dp): Double {
    return (((height - dp).value - offset) / scale).toDouble()
}

@Composable
fun RTGridScatter(
    context: Context, focusedChannel: Int = 0, channels: Int, start: Long, end: Long,
    delay: Int, samplingFrequency: Int, options: RTGridScatterOptions,
    onFocused: (channel: Int, over: Boolean) -> Unit
) {

    // Remembered once from the first composition, so later changes to options.backgroundColor do
    // not reach it; it is shown only while the strip is inactive.
    val backgroundColor = remember { mutableStateOf(options.backgroundColor) }

    // Flipped by the round button; while false, no data is fetched and only the button is shown.
    val active = remember { mutableStateOf(false) }

    // Reused by the ruler canvas across draws and reset at the start of each draw.
    val path = remember { Path() }

    val voltScale = options.voltScale
    val voltOrigin = options.voltOrigin

    val graphHeight = options.canvasSize.height
    // Dp divided by Dp yields a plain Float, so scale is graph dp per value unit: a 140dp graph
    // with voltScale 1 gives 0.01.
    val scale = graphHeight / 14000.dp * voltScale
    // With a 140dp graph, voltScale 1 and voltOrigin 0, the offset is 70, so a value of 0 maps to
    // y = 140 - 70 = 70dp, mid-height; a nonzero voltOrigin moves that line by voltOrigin * 14 *
    // voltScale dp.
    val offset = (graphHeight / 2).value - voltOrigin * 14 * voltScale

    // Subtracts the 48dp button column on the left, so the channel canvases and the ruler share
    // this width.
    val canvasRealWidth = options.canvasSize.width - 48.dp

    val taskStart = remember { mutableStateOf(0L) }

    // Holds the most frequent spacing between channel 0 sample times, found during composition
    // below.
    val packetLossSampleWidth = remember { mutableStateOf(0L) }

    // Chooses the ruler's step from the shown span; its time() and label(i) set tick spacing and
    // text in the ruler canvas.
    val rulerScale = timeRangeAt(start, end)

    val textMeasurer = rememberTextMeasurer()

    // Each channel becomes a triple of sample times, clamped y positions and per-sample colors,
    // with positions present only for the focused channel. When inactive or without a task, each
    // channel gets a one-sample placeholder, for which the draw loop runs no iterations.
    val data = if (context.task.value != null && active.value) {

        val task = context.task.value!!
        // Written during composition on every pass that is active and has a task.
        taskStart.value = task.taskStartAt

        (0 until channels).map { c ->
            val ts = task.getTimeSequence(c, start, end, context.enableBandstop50Hz.value, context.enableBandstop50HzHarmonic.value)
            val times = ts.first
            val volts = ts.second
            val colors = volts.map { v -> voltToGraphColor(v, scale, graphHeight) }.toTypedArray()

            // Any exception here falls back to a triple without positions that keeps times and
            // colors. One example is maxBy on the empty gap array when channel 0 has a single
            // sample.
            try {
                if (c == 0) {
                    if (times.isNotEmpty()) {
                        val gaps = LongArray(times.size - 1) { i ->
                            times[i + 1] - times[i]
                        }
                        // Gaps are bucketed by exact value, and the bucket with the most members
                        // wins: for times 0, 10, 20, 35, 45 the gaps 10, 10, 15, 10 give 10.
                        val grouped = gaps.groupBy { it }
                        var commonGap = grouped.maxBy { it.value.size }.key

                        // most common interval is zero: use the first interval instead
                        if (commonGap == 0L) {
                            commonGap = times[1] - times[0]
                        }

                        packetLossSampleWidth.value = commonGap
                    }
                }

                // focusedChannel is 1-based like the row labels, so the default 0 matches no
                // channel.
                if (c == focusedChannel - 1) {
                    val dp = volts.map { v ->
                        voltToGraphDp(v, scale, offset, graphHeight).let {
                            // Positions above the top or below the bottom are pinned 10dp outside
                            // the graph instead of keeping their real distance.
                            if (it.value < 0) (-10).dp
                            else if (it > graphHeight) graphHeight + 10.dp
                            else it
                        }
                    }.toTypedArray()
                    Triple(times, dp, colors)
                } else {
                    Triple(times, null, colors)
                }
            } catch (e: Exception) {
                Triple(times, null, colors)
            }
        }
    } else {
        (0 until channels).map {
            Triple(
                LongArray(1),
                arrayOf(0.dp),
                arrayOf(Color.DarkGray)
            )
        }
    }

    // Holds one rounded Row: the button column on the left, then the channel rows and the ruler
    // while active.
    Box {
        Row(
            modifier = Modifier
                .padding(options.margin)
                .clip(RoundedCornerShape(6.dp))
                .background(
                    if (active.value) {
                        Color.White
                    } else backgroundColor.value
                ),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier.width(48.dp),
                contentAlignment = Alignment.CenterEnd
            ) {
                // An empty round button inside the 48dp column; clicking it flips active, which
                // recomposes and either fetches the data or drops it.
                OutlinedButton(
                    onClick = {
                        active.value = !active.value
                    },
                    modifier = Modifier.size(36.dp),
                    shape = CircleShape,
                    colors = ButtonDefaults.outlinedButtonColors(
                        backgroundColor = Color.Transparent,
                        contentColor = FONT_WHITE
                    ),
                    contentPadding = PaddingValues(0.dp)
                ) {
                }
            }

            // Channel rows and the ruler exist only while active.
            if (active.value) {
                Column(
                    modifier = Modifier.padding(
                        0.dp,
                        options.paddingSize,
                        0.dp,
                        options.paddingSize
                    )
                ) {
                    for (i in 0 until channels) {
                        val num = i + 1
                        // The 1-based channel number, shown in the circle and compared with
                        // focusedChannel.
                        val isFocusedChannel = focusedChannel == num
                        Row(
                            horizontalArrangement = Arrangement.End,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Box(
                                modifier = Modifier.size(options.pixelHeight)
                                    .padding(0.dp)
                                    .border(0.4f.dp, FONT_GRAY, CircleShape),
                                contentAlignment = Alignment.Center
                            ) {
                                Text(
                                    text = "$num",
                                    modifier = Modifier.padding(0.dp),
                                    color = FONT_GRAY,
                                    fontSize = 5.sp,
                                    lineHeight = 5.sp
                                )
                            }
                            // A focused row is twice options.pixelHeight tall. A click reports
                            // this channel with over = true when it was not focused and false when
                            // it already was.
                            Canvas(
                                modifier = Modifier
                                    .padding(
                                        start = 0.dp,
                                        top = 0.dp,
                                        end = options.paddingSize,
                                        bottom = 0.dp
                                    )
                                    .clipToBounds()
                                    .size(
                                        canvasRealWidth,
                                        if (isFocusedChannel) options.pixelHeight * 2f else options.pixelHeight
                                    )
                                    .clickable {
                                        onFocused(num, !isFocusedChannel)
                                    },
                            ) {

                                // Nothing is drawn for zero channels.
                                if (data.isEmpty()) return@Canvas

                                // Nothing is drawn when channel 0 has no colors.
                                if (data[0].third.isEmpty()) return@Canvas

                                // With start equal to end, the time per pixel below would be zero,
                                // so nothing is drawn.
                                if(end == start) return@Canvas

                                val pixelWidth = options.pixelWidth.toPx()
                                val pixelHeight =
                                    if (isFocusedChannel) options.pixelHeight.toPx() * 2 else options.pixelHeight.toPx()

                                // Time units per pixel: a span of 10000 over 1000px gives 10.
                                val sampleWidth = (end - start) / canvasRealWidth.toPx()
                                var lastTime = data[i].first[0]

                                var x = 0f
                                // lastTime advances only when a cell is drawn, so skipped samples
                                // add their time to the next cell. With 10 units per pixel,
                                // pixelWidth 2px and samples 10 apart, the first two are skipped
                                // and the third draws a 3px cell in that third sample's color.
                                for (j in 1 until data[i].first.size) {

                                    // draw a cell only once the elapsed time spans more than one pixel
                                    val width = (data[i].first[j] - lastTime) / sampleWidth

                                    if (width <= pixelWidth) {
                                        continue
                                    }

                                    lastTime = data[i].first[j]

                                    // x is advanced before drawing, so each cell starts at the
                                    // running total of all drawn widths including its own.
                                    x += width

                                    drawRect(
                                        color = data[i].third[j],
                                        topLeft = Offset(
                                            x,
                                            0f
                                        ),
                                        size = Size(
                                            width,
                                            pixelHeight
                                        )
                                    )

                                }
                            }
                        }
                    }

                    //.. ruler name is empty
                    Row(
                        verticalAlignment = Alignment.Top,
                    ) {
                        Box(
                            modifier = Modifier.size(options.pixelHeight)
                                .padding(0.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                text = "",
                                modifier = Modifier.padding(0.dp),
                                color = FONT_GRAY,
                                fontSize = 5.sp,
                                lineHeight = 5.sp
                            )
                        }
                        Canvas(
                            modifier = Modifier
                                .padding(
                                    start = 0.dp,
                                    top = 0.dp,
                                    end = options.paddingSize,
                                    bottom = 0.dp
                                )
                                .clipToBounds()
                                .size(canvasRealWidth, 20.dp),
                        ) {

                            // The baseline sits 2dp above the bottom of the 20dp ruler canvas.
                            val midY = 18.dp.toPx()

                            val rw = rulerScale.time() * canvasRealWidth.toPx()

                            // Pixels per ruler step: a step of 1000 over a span of 5000 on a
                            // 1000px canvas gives rw = 1000000 and width = 200.
                            val width = rw / (end - start)

                            // One more tick than whole steps in the span. In the example above, 6
                            // ticks land at 800, 600, 400, 200, 0 and -200px, and the last one is
                            // cut off by clipToBounds.
                            val count = ((end - start) / rulerScale.time() + 1).toInt()


                            val textSize = Size(48.dp.toPx(), 20.dp.toPx())

                            path.reset()
                            // The path first traces the full baseline, and each tick then adds a
                            // segment back along the same line to its x.
                            path.moveTo(0f, midY)

                            path.lineTo(canvasRealWidth.toPx(), midY)

                            // Ticks run leftward from the right edge, which stands for end, so
                            // labels carry a minus sign; i starts at 1, so the edge itself gets no
                            // tick.
                            for (i in 1..count) {
                                path.lineTo(canvasRealWidth.toPx() - (i * width), midY)
                                drawCircle(
                                    color = Color.Gray,
                                    radius = 4f,
                                    center = Offset(
                                        canvasRealWidth.toPx() - (i * width),
                                        midY
                                    )
                                )

                                // Each label is centered on its tick in a 48 by 20dp box and cut
                                // to one line with an ellipsis.
                                drawText(
                                    textMeasurer = textMeasurer,
                                    text = "-${rulerScale.label(i)}",
                                    topLeft = Offset(
                                        canvasRealWidth.toPx() - (i * width) - textSize.width / 2,
                                        midY - textSize.height / 2
                                    ),
                                    style = TextStyle(
                                        color = Color.Gray,
                                        fontSize = 9.sp,
                                        textAlign = TextAlign.Center
                                    ),
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 1,
                                    size = textSize
                                )
                            }

                            // Stroked once, after all ticks, as a 0.5dp line.
                            drawPath(
                                path,
                                color = Color.Gray,
                                style = Stroke(width = 0.5.dp.toPx())
                            )
                        }
                    }

                }
            }
        }
    }
}
