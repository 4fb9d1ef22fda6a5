/*
 * Renders one dropdown entry's label, showing only the pair's string and ignoring its Int.
 */
package io.renreto.android.ui.configpane

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

/**
 * The text fills the row's width, so textAlign can place it anywhere across the entry.
 */
@Composable
fun RowScope.ConfigDropdownItemText(item: Pair<Int, String>, textAlign: TextAlign) {
    Text(
        text = item.second,
        modifier = Modifier.fillMaxWidth(),
        fontSize = 14.sp,
        textAlign = textAlign
    )
}
