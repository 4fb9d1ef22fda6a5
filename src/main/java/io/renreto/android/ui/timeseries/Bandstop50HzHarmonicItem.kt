/*
 * Renders a fixed-width row with a label and a small green checkbox that reads and writes
 * context.enableBandstop50HzHarmonic directly. The checkbox is disabled unless
 * context.enableBandstop50Hz is true, so this option can only be changed while the base filter
 * flag, toggled by Bandstop50HzItem, is on. Turning the base flag off only locks this checkbox;
 * nothing here clears the harmonic flag.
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.renreto.common.ui.GREEN
import io.renreto.common.ui.main.Context

@Composable
fun Bandstop50HzHarmonicItem(context: Context) {
    // SpaceBetween within the 156dp width keeps the label at the left edge and the checkbox at the
    // right, lining it up with the base filter row.
    Row(
        Modifier.width(156.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text("50Hz 谐波过滤", fontSize = 12.sp)
        Checkbox(
            checked = context.enableBandstop50HzHarmonic.value,
            onCheckedChange = {
                context.enableBandstop50HzHarmonic.value = it
            },
            modifier = Modifier
                .size(10.dp)
                .padding(0.dp),
            // The harmonic filter is only available while the base 50Hz filter is on
            enabled = context.enableBandstop50Hz.value,
            colors = CheckboxDefaults.colors(
                checkedColor = GREEN
            )
        )
    }
}
