package io.renreto.android.ui.configpane

import androidx.compose.runtime.MutableState

import kotlin.jvm.internal.Ref

/**
 * The expanded state is held through an ObjectRef, so the referenced state is closed.
 */
class ConfigDropdownSelectAction(
    private val expanded: Ref.ObjectRef<MutableState<Boolean>>,
    private val onSelected: (Pair<Int, String>) -> Unit,
    private val item: Pair<Int, String>
) : () -> Unit {

    override fun invoke() {
        // Collapses the menu before calling onSelected, so the callback sees it closed.
        expanded.element.value = false
        onSelected(item)
    }
}
