/*
 * Builds a callback that copies each new Boolean value straight into the preferWifi flag.
 */
package io.renreto.android.ui.timeseries

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun PreferWifiChanged(preferWifi: MutableState<Boolean>): (Boolean) -> Unit {

    return { value ->
        preferWifi.value = value
    }
}
