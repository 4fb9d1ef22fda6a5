/*
 * Suspends while the scaffold shows a fixed "not supported yet" message, and returns the
 * SnackbarResult once the snackbar closes.
 */
package io.renreto.android.ui.timeseries

import androidx.compose.material.ScaffoldState
import androidx.compose.material.SnackbarResult

internal suspend fun showUnsupportedSnackbar(scaffoldState: ScaffoldState): SnackbarResult {
    return scaffoldState.snackbarHostState.showSnackbar("暂不支持该功能")
}
