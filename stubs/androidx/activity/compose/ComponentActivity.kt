// Stand-in for AndroidX's androidx.activity.compose.setContent: stores the content on the activity,
// wrapped so that LocalContext gives the activity.
package androidx.activity.compose

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalContext

fun ComponentActivity.setContent(content: @Composable () -> Unit) {
    val activity = this
    // Only stores the content; AndroidX's setContent also sets the activity's content view.
    this.content = { CompositionLocalProvider(LocalContext provides activity, content = content) }
}
