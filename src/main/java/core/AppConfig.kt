/*
 * Holds the app name, version and recording directory, stored as JSON.
 */
package core

data class AppConfig(var appName: String = "", var appVersion: String = "", var recordingFileDir: String = "")
