/*
 * Builds a click callback that shows the unsupported-feature snackbar in a coroutine in the given
 * scope, so the click handler itself never suspends.
 */
package io.renreto.android.ui.timeseries

import androidx.compose.material.ScaffoldState
import androidx.compose.runtime.Composable

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

@Composable
internal fun UnsupportedFeatureAction(
    scope: CoroutineScope,
    scaffoldState: ScaffoldState
): () -> Unit {

    return {
        // The Deferred from async is dropped, so the callback returns at once.
        scope.async {
            showUnsupportedSnackbar(scaffoldState)
        }
    }
}
