package io.renreto.common

import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp

/**
 * This always reports a zero size.
 */
actual val screenSize: DpSize
    get() = DpSize(0.dp, 0.dp)

actual val platformName: String
    get() = "Android"
