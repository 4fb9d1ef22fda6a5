/*
 * Builds a callback that sets blufiDialogVisible to true and moreVisible to false in one click, so
 * the dialog takes the more panel's place.
 */
package io.renreto.android.ui.timeseries

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun OpenBlufiDialog(
    blufiDialogVisible: MutableState<Boolean>,
    moreVisible: MutableState<Boolean>
): () -> Unit {

    return {
        blufiDialogVisible.value = true
        moreVisible.value = false
    }
}
