/*
 * Adds one to the shared count on each call, then reports the label with the new count, so the
 * third tap sends "text-3".
 */
package io.renreto.android.ui.timeseries

import androidx.compose.runtime.MutableIntState

/**
 * 注釈タップ時のラベルとカウントを通知するアクション。
 */
internal class AnnotationTapPaneTapAction(
    private val onAction: (String) -> Unit,
    private val text: String,
    private val countState: MutableIntState
) : () -> Unit {
    override fun invoke() {
        val current = countState.intValue
        countState.intValue = current + 1
        onAction("$text-${countState.intValue}")
    }
}
