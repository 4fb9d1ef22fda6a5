package io.renreto.common.ui.stim

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/**
 * Three identical "更新配置" button labels are held in one object so each composable content block is
 * created once and reused instead of being rebuilt on every recomposition.
 */
internal object ConfigButtonLabels {
    /**
     * Three separate vals with identical content, so each button's label can change without
     * affecting the others.
     */
    internal val convertLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "更新配置",
            fontSize = 18.sp
        )
    }

    internal val confirmLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "更新配置",
            fontSize = 18.sp
        )
    }

    internal val updateConfigLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "更新配置",
            fontSize = 18.sp
        )
    }
}
