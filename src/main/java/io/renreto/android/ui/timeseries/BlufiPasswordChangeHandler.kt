package io.renreto.android.ui.timeseries

import androidx.compose.runtime.MutableState

/**
 * パスワード変更時に入力をそのまま状態へ反映するハンドラ。
 */
internal class BlufiPasswordChangeHandler(private val pswd: MutableState<String>) :
    (String) -> Unit {
    /**
     * Kept as typed, like the SSID: spaces are part of a password.
     */
    override fun invoke(value: String) {
        pswd.value = value
    }
}
