/*
 * Shows a centered column with a large white bold label. Below it, in the same style, it shows the
 * shared tap count, but only once that count is nonzero.
 */
package io.renreto.android.ui.timeseries

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * ラベルとタップ回数を表示するテキストカラムを生成する。
 */
@Composable
internal fun RowScope.AnnotationTapPaneLabel(text: String, countState: MutableIntState) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(text, color = Color.White, fontSize = 48.sp, fontWeight = FontWeight.Bold)
        // While the count is zero, the number row is left out, so an untapped label shows only its
        // text. Reading intValue here makes the column recompose each time the count changes.
        if (countState.intValue != 0) {
            val count = countState.intValue
            Text(
                text = count.toString(),
                color = Color.White,
                fontSize = 48.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
