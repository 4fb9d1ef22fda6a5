/*
 * Reads a whole file into a string, and writes a string to a file after creating any missing
 * parent folders; write failures are printed, not thrown.
 */
package io.renreto.common.core.file

import java.io.File

fun readFileAsString(path: String): String {
    val file = File(path)
    val reader = file.bufferedReader()
    val text = reader.readText()
    reader.close()
    return text
}

fun writeFileAsString(path: String, data: String) {
    try {
        val file = File(path)

        if (!file.exists()) {
            if (file.isDirectory) {
                file.mkdirs()
            } else {
                file.parentFile?.mkdirs()
                file.createNewFile()
            }
        }

        // outputStream truncates an existing file, so afterwards the file holds only data.
        val writer = file.outputStream().bufferedWriter()
        writer.write(data)
        writer.close()
    } catch (ex: Exception) {
        ex.printStackTrace()
    }
}
