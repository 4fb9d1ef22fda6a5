package io.renreto.android.ui.timeseries

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref

/**
 * バッテリーレベル更新時に UI 状態へ反映するハンドラ。
 */
internal class BatteryLevelHandler(private val batteryLevel: Ref.ObjectRef<MutableState<Int>>) :
    (Int) -> Unit {
    /**
     * Writes through the shared reference, so the state object it holds now receives the level.
     */
    override fun invoke(level: Int) {
        batteryLevel.element.value = level
    }
}
