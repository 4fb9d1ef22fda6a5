/*
 * Supplies a close icon as a composable lambda that draws the Octicons X24 glyph at 32.dp with
 * "Exit" as its content description. Its RowScope receiver means it can only run inside a
 * Row-based content slot.
 */
package io.renreto.common.ui.main.timeseries

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import compose.icons.Octicons
import compose.icons.octicons.X24

internal object RTWindowIcons {
    val closeIcon: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Octicons.X24,
            contentDescription = "Exit",
            modifier = Modifier.size(32.dp),
        )
    }
}
