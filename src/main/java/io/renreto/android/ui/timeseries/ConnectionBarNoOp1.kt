/*
 * A callback object that does nothing when invoked, for places that require a () -> Unit.
 */
package io.renreto.android.ui.timeseries

object ConnectionBarNoOp1 : () -> Unit {
    override operator fun invoke() = Unit
}
