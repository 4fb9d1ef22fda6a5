package io.renreto.common.core.file

import androidx.compose.runtime.Composable

class FileChooser {
    fun launch() { }
}

@Composable
fun rememberFileChooser(onFileFound: (String) -> Unit): FileChooser {
    return FileChooser()
}
