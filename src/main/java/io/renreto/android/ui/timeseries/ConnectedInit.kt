/*
 * Makes a Boolean flag that starts false and is kept across recompositions by remember.
 */
package io.renreto.android.ui.timeseries

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

@Composable
internal fun ConnectedInit(): MutableState<Boolean> {
    return remember { mutableStateOf(false) }
}
