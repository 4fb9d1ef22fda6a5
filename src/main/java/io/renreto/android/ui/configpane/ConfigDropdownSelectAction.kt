package io.renreto.android.ui.configpane

import androidx.compose.runtime.MutableState

/**
 * The menu's expanded state is passed in, so selecting an item can close it.
 */
class ConfigDropdownSelectAction(
    private val expanded: MutableState<Boolean>,
    private val onSelected: (Pair<Int, String>) -> Unit,
    private val item: Pair<Int, String>
) : () -> Unit {

    override fun invoke() {
        // Collapses the menu before calling onSelected, so the callback sees it closed.
        expanded.value = false
        onSelected(item)
    }
}
