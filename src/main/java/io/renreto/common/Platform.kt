/*
 * Gives fixed platform values: a zero-by-zero screen size and the name Android.
 */
package io.renreto.common

import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp

val screenSize: DpSize
    get() = DpSize(0.dp, 0.dp)

val platformName: String
    get() = "Android"
