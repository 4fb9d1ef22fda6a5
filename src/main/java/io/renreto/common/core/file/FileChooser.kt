package io.renreto.common.core.file

import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

private const val REQUEST_CODE_FOLDER = 0x0F01

/**
 * Opens the system folder picker from the hosting activity and hands the picked folder's path on.
 */
class FileChooser(private val activity: ComponentActivity, private val onFileFound: (String) -> Unit) {
    fun launch() {
        activity.startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQUEST_CODE_FOLDER) { data ->
            data?.data?.let { onFileFound(treePath(it)) }
        }
    }

    /**
     * A tree URI such as ".../tree/primary%3ADocuments%2Fcbci" becomes
     * "<external storage>/Documents/cbci"; a file URI gives its own path.
     */
    private fun treePath(uri: Uri): String {
        if (uri.scheme == "file") return uri.path ?: ""
        val parts = DocumentsContract.getTreeDocumentId(uri).split(":", limit = 2)
        val root = if (parts[0] == "primary") Environment.getExternalStorageDirectory().path else "/storage/${parts[0]}"
        return if (parts.getOrNull(1).isNullOrEmpty()) root else "$root/${parts[1]}"
    }
}

@Composable
fun rememberFileChooser(onFileFound: (String) -> Unit): FileChooser {
    val activity = LocalContext.current as ComponentActivity
    return remember(activity) { FileChooser(activity, onFileFound) }
}
