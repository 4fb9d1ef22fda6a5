package io.renreto.common.ui.main.timeseries

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import io.renreto.common.ui.REALTIME_BG

/**
 * 实时波形窗口配置信息,包含Rect、颜色以及电压范围
 */
data class RTWindowOptions(
    val canvasSize: DpSize,
    val color: Color = Color.White,
    val backgroundColor: Color = REALTIME_BG,
    val margin: PaddingValues = PaddingValues(12.dp, 6.dp),
    val padding: PaddingValues = PaddingValues(12.dp, 12.dp),
    val range: ClosedFloatingPointRange<Float> = -7f..7f,

    val voltScale: Float = 1f,
    val voltOrigin: Float = 0f,
    val voltOriginResetRequire: Boolean = false,
    val showPacketLoss: Boolean = false,
    val boldLine: Boolean = false
)
