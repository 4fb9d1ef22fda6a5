/*
 * Supplies a new Compose state flag, starting false, each time it is invoked.
 */
package io.renreto.android.ui.timeseries

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object ConnectionBarMoreVisible : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
