/*
 * Builds a callback that saves a chosen folder path as the recording directory, by loading the app
 * config, changing it, then saving it.
 */
package io.renreto.android.ui.timeseries

import androidx.compose.runtime.Composable

import core.loadAppConfig
import core.saveAppConfig

@Composable
internal fun FolderChosenHandler(): (String) -> Unit {

    return { path ->
        try {
            val config = loadAppConfig()
            config.recordingFileDir = path
            saveAppConfig(config)
            println("[ConnectionBar] Record Folder updated: $path")
        } catch (e: Exception) {
            // A failure only prints its stack trace, so the caller never learns the save failed.
            e.printStackTrace()
        }
    }
}
