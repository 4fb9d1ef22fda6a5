/*
 * Builds a callback that hides the alert first and then launches the folder chooser, so the alert
 * is closed before the chooser appears.
 */
package io.renreto.android.ui.timeseries

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import io.renreto.common.core.file.FileChooser

@Composable
internal fun LaunchFolderChooser(
    alertVisible: MutableState<Boolean>,
    folderChooser: FileChooser
): () -> Unit {

    return {
        alertVisible.value = false
        folderChooser.launch()
    }
}
