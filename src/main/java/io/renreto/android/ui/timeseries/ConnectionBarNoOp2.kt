/*
 * A second callback object of type () -> Unit; invoking it has no effect.
 */
package io.renreto.android.ui.timeseries

@Suppress("unused")
object ConnectionBarNoOp2 : () -> Unit {
    override operator fun invoke() = Unit
}
