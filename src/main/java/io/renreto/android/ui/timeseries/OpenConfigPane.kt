/*
 * Builds a callback that only opens the config pane; nothing here ever closes it.
 */
package io.renreto.android.ui.timeseries

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun OpenConfigPane(configPaneVisible: MutableState<Boolean>): () -> Unit {

    return {
        configPaneVisible.value = true
    }
}
