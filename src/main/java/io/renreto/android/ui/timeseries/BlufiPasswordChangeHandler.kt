package io.renreto.android.ui.timeseries

import androidx.compose.runtime.MutableState

/**
 * パスワード変更時にトリムして状態へ反映するハンドラ。
 */
internal class BlufiPasswordChangeHandler(private val pswd: MutableState<String>) :
    (String) -> Unit {
    /**
     * Trimmed like the SSID, so leading or trailing spaces cannot be stored.
     */
    override fun invoke(value: String) {
        pswd.value = value.trim()
    }
}
