package io.renreto.android.ui.timeseries

/**
 * 何も行わない BLUFI アクション。
 */
private object BlufiNoOpAction : () -> Unit {
    /**
     * Used where an action is required but nothing should happen.
     */
    override fun invoke() {
    }
}
