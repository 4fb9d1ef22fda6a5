/*
 * Names the two boards; Context starts on time_series by default.
 */
package io.renreto.common.ui.main

enum class BOARD {
    time_series,
    settings
}
