/*
 * Makes a Boolean flag for an alert's visibility that starts false; remember keeps the same
 * MutableState across recompositions.
 */
package io.renreto.android.ui.timeseries

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

@Composable
internal fun AlertVisibleInit(): MutableState<Boolean> {
    return remember { mutableStateOf(false) }
}
