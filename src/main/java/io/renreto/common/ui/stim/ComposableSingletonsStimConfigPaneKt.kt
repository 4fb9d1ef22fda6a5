package io.renreto.common.ui.stim

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/**
 * Three identical button-label lambdas are held in one object so each composable content block is
 * created once and reused instead of being rebuilt on every recomposition.
 */
@Suppress("ktlint:standard:function-naming")
internal object ComposableSingletonsStimConfigPaneKt {
    internal val lambda_1: @Composable RowScope.() -> Unit = {
        Text(
            text = "更新配置",
            fontSize = 18.sp
        )
    }

    internal val lambda_2: @Composable RowScope.() -> Unit = {
        Text(
            text = "更新配置",
            fontSize = 18.sp
        )
    }

    internal val lambda_3: @Composable RowScope.() -> Unit = {
        Text(
            text = "更新配置",
            fontSize = 18.sp
        )
    }
}
