package io.renreto.android.ui.timeseries

import androidx.compose.runtime.MutableState

/**
 * SSID 変更時にトリムして状態へ反映するハンドラ。
 */
internal class BlufiSsidChangeHandler(private val ssid: MutableState<String>) : (String) -> Unit {
    /**
     * Surrounding spaces are dropped on every keystroke, so the state never holds them.
     */
    override fun invoke(value: String) {
        ssid.value = value.trim()
    }
}
