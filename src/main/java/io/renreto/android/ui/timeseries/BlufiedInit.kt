/*
 * Makes a Boolean flag that starts false; remember hands back the same MutableState on every
 * recomposition.
 */
package io.renreto.android.ui.timeseries

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

@Composable
internal fun BlufiedInit(): MutableState<Boolean> {
    return remember { mutableStateOf(false) }
}
