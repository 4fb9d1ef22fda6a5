/*
 * Bundles the drawing settings for a grid scatter canvas into one immutable value. Only canvasSize
 * has no default, so a caller can pass just a size and then use copy() to change single fields,
 * such as voltScale or the -7f..7f range.
 */
package io.renreto.common.ui.main.timeseries

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import io.renreto.common.ui.REALTIME_BG

data class RTGridScatterOptions (
    val canvasSize: DpSize,
    val color: Color = Color.White,
    val backgroundColor: Color = REALTIME_BG,
    val margin: PaddingValues = PaddingValues(horizontal = 12.dp, vertical = 6.dp),
    val paddingSize: Dp = 12.dp,
    val range: ClosedFloatingPointRange<Float> = -7f..7f,
    val voltScale: Float = 1f,
    val voltOrigin: Float = 0f,
    val showPacketLoss: Boolean = false,
    val boldLine: Boolean = false,
    val pixelWidth: Dp = 18.dp,
    val pixelHeight: Dp = 18.dp,
)
