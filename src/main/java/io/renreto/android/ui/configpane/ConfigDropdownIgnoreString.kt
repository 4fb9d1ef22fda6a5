/*
 * A single shared string callback that ignores its argument.
 */
package io.renreto.android.ui.configpane

object ConfigDropdownIgnoreString : (String) -> Unit by { }
