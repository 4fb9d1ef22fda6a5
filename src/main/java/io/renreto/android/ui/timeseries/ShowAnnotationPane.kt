/*
 * A callback that sets the given visibility state to true on each call; it never sets it back to
 * false.
 */
package io.renreto.android.ui.timeseries

import androidx.compose.runtime.MutableState

class ShowAnnotationPane(
    private val annotationPaneVisible: MutableState<Boolean>
) : () -> Unit {
    override operator fun invoke() {
        annotationPaneVisible.value = true
    }
}
