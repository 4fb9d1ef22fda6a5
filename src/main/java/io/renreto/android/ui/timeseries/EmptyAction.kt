/*
 * Returns a callback that does nothing when invoked.
 */
package io.renreto.android.ui.timeseries

import androidx.compose.runtime.Composable

@Composable
private fun EmptyAction(): () -> Unit {

    return {}
}
