/*
 * Loads and saves the app configuration as JSON in a file beside the app resources, writing
 * defaults on the first run. Both loading and saving copy the recording directory into the shared
 * RECORDING_FILE_DIR, so other code sees the latest value.
 */
package core

import io.renreto.common.core.file.readFileAsString
import io.renreto.common.core.file.writeFileAsString
import io.renreto.common.core.task.RECORDING_FILE_DIR
import java.io.File
import java.nio.file.Path

/**
 * Resolved once, when this file's top-level state is first initialised.
 */
private val APP_CONFIG_FILE_NAME = getAppConfigFileName()

fun loadAppConfig(): AppConfig {
    val file = File(APP_CONFIG_FILE_NAME)
    val appConfig = if (!file.exists()) {
        AppConfig(
            appName = "CBCI",
            appVersion = "1.0.6",
            recordingFileDir = if (systemOS() == OS.windows) "" else ""
        ).also {
            saveAppConfig(it)
        }
    } else {
        // Gson returns null for blank input, so a blank file is read as an empty object instead.
        val json = readFileAsString(file.path).ifBlank { "{}" }
        gson.fromJson(json, AppConfig::class.java)
    }

    println("[APP-CONFIG] app name: ${appConfig.appName}")
    println("[APP-CONFIG] app version: ${appConfig.appVersion}")

    RECORDING_FILE_DIR = appConfig.recordingFileDir
    println("[APP-CONFIG] recording file dir: $RECORDING_FILE_DIR")

    return appConfig
}

fun saveAppConfig(appConfig: AppConfig) {
    val json = gson.toJson(appConfig, AppConfig::class.java)
    writeFileAsString(File(APP_CONFIG_FILE_NAME).path, json)
    RECORDING_FILE_DIR = appConfig.recordingFileDir
}

fun getAppConfigFileName(): String {
    // Without the property the name stays relative, so the file is placed in the working
    // directory.
    val targetDir = System.getProperty("compose.application.resources.dir") ?: ""
    return Path.of(targetDir).resolve("cbci-config.json").toString()
}
