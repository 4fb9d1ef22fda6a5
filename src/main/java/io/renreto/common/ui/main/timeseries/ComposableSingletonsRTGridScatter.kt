package io.renreto.common.ui.main.timeseries

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * Holds one shared lambda instance, so callers reuse the same object instead of creating a new
 * one.
 */
@Suppress("FunctionName")
internal object ComposableSingletonsRTGridScatter {
    // Empty content of an outlined button.
    val lambda1: @Composable RowScope.() -> Unit = {
    }
}
