/*
 * Parameters for a square stimulation: current, time, two intervals and an alternate flag.
 */
package io.renreto.common.core.service

data class StimulationSquareParams(
    val current: Int,
    val time: Int,
    val intervalA: Int,
    val intervalB: Int,
    val alternate: Boolean,
) : StimulationParams
