/*
 * Holds two composable lambdas that are identical: each draws the default Refresh icon with an
 * empty content description. Keeping them as fields lets every read return the same lambda
 * instance.
 */
package io.renreto.common.ui.main.timeseries

import androidx.compose.material.Icon
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.runtime.Composable

@Suppress("FunctionName")
internal object ComposableSingletonsZoomBar {
    val lambda1: @Composable () -> Unit = { Icon(imageVector = Icons.Default.Refresh, contentDescription = "") }

    val lambda2: @Composable () -> Unit = { Icon(imageVector = Icons.Default.Refresh, contentDescription = "") }
}
