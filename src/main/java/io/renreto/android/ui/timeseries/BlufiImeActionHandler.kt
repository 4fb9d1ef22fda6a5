/*
 * Ignores every IME action: no state changes for any keyboard scope.
 */
package io.renreto.android.ui.timeseries

import androidx.compose.foundation.text.KeyboardActionScope

/**
 * 何も行わない IME アクションハンドラ。
 */
internal object BlufiImeActionHandler : (KeyboardActionScope) -> Unit {
    override fun invoke(scope: KeyboardActionScope) {
    }
}
