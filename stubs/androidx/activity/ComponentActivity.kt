// Stand-in for AndroidX's ComponentActivity (not served by the registries here): a plain
// android.app.Activity that keeps the Compose content set on it, so that a host can compose it.
package androidx.activity

import android.app.Activity
import android.content.Intent
import androidx.compose.runtime.Composable

open class ComponentActivity : Activity() {
    /**
     * Unlike AndroidX, the content is kept here, not composed into a view.
     */
    var content: (@Composable () -> Unit)? = null

    private val resultCallbacks = HashMap<Int, (Intent?) -> Unit>()

    /**
     * Starts [intent] and hands the data of an OK result for [requestCode] to [onResult].
     */
    fun startActivityForResult(intent: Intent, requestCode: Int, onResult: (Intent?) -> Unit) {
        resultCallbacks[requestCode] = onResult
        startActivityForResult(intent, requestCode)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK) resultCallbacks[requestCode]?.invoke(data)
    }
}
