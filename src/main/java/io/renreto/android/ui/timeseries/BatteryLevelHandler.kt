package io.renreto.android.ui.timeseries

import androidx.compose.runtime.MutableState

/**
 * バッテリーレベル更新時に UI 状態へ反映するハンドラ。
 */
internal class BatteryLevelHandler(private val batteryLevel: MutableState<Int>) :
    (Int) -> Unit {
    /**
     * Writes the level into the shared state, so every reader of it shows the new level.
     */
    override fun invoke(level: Int) {
        batteryLevel.value = level
    }
}
