/*
 * Draws a 156 dp wide row with a Wi-Fi transfer label on the left and a checkbox on the right. The
 * checkbox reads and writes preferWifi directly. blufied gates it: while blufied is false the
 * checkbox is disabled, and a smaller hint asking to set up the network first appears next to the
 * label.
 */
package io.renreto.android.ui.timeseries

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.Checkbox
import androidx.compose.material.CheckboxDefaults
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import io.renreto.common.ui.GREEN

@Composable
internal fun WifiOption(
    preferWifi: MutableState<Boolean>,
    blufied: MutableState<Boolean>
) {
    Row(
        Modifier
            .width(156.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("使用 Wi-Fi 传输", fontSize = 12.sp)

            // Reading blufied.value here makes the hint go away on the next recomposition once the
            // flag turns true.
            if (!blufied.value) {
                Text("(请先配网)", fontSize = 10.sp)
            }
        }

        // When disabled, the checkbox still shows preferWifi's current value, so a stored true
        // still looks checked while blufied is false.
        Checkbox(
            checked = preferWifi.value,
            onCheckedChange = { preferWifi.value = it },
            modifier = Modifier.size(10.dp).padding(0.dp),
            enabled = blufied.value,
            colors = CheckboxDefaults.colors(checkedColor = GREEN)
        )
    }
}
