/*
 * Parameters for a sine stimulation: current, time, frequency and phase.
 */
package io.renreto.common.core.service

data class StimulationSinParams(
    val current: Int,
    val time: Int,
    val frequency: Float,
    val phase: Int,
) : StimulationParams
