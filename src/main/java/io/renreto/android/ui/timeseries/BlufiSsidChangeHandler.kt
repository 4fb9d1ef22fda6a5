package io.renreto.android.ui.timeseries

import androidx.compose.runtime.MutableState

/**
 * SSID 変更時に入力をそのまま状態へ反映するハンドラ。
 */
internal class BlufiSsidChangeHandler(private val ssid: MutableState<String>) : (String) -> Unit {
    /**
     * Kept as typed: a trim on every keystroke would drop each space before the next word.
     */
    override fun invoke(value: String) {
        ssid.value = value
    }
}
