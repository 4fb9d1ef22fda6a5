/*
 * Renders the same 156dp label-and-checkbox row as the harmonic item, but bound to
 * context.enableBandstop50Hz. Its checkbox can be used only while the connected state is true.
 * Because the harmonic checkbox reads this same flag to decide whether it is enabled, toggling
 * here also locks or unlocks that row.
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
import io.renreto.common.ui.main.Context

@Composable
fun Bandstop50HzItem(context: Context, connected: MutableState<Boolean>) {
    Row(
        Modifier.width(156.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text("50Hz 过滤器", fontSize = 12.sp)
        // When connected is false, the user can no longer toggle this checkbox, but it still shows
        // the stored flag; nothing in this composable changes that value on disconnect.
        Checkbox(
            checked = context.enableBandstop50Hz.value,
            onCheckedChange = {
                context.enableBandstop50Hz.value = it
            },
            modifier = Modifier
                .size(10.dp)
                .padding(0.dp),
            enabled = connected.value,
            colors = CheckboxDefaults.colors(
                checkedColor = GREEN
            )
        )
    }
}
