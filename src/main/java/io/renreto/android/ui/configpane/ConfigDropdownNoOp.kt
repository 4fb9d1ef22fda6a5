/*
 * A single shared no-argument callback that does nothing.
 */
package io.renreto.android.ui.configpane

object ConfigDropdownNoOp : () -> Unit by { }
