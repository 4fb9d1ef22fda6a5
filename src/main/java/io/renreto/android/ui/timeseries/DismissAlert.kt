/*
 * Builds a click callback that hides the alert by setting the shared flag to false.
 */
package io.renreto.android.ui.timeseries

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun DismissAlert(alertVisible: MutableState<Boolean>): () -> Unit {

    return {
        alertVisible.value = false
    }
}
