/*
 * Pairs a stimulation waveform type with its parameter object.
 */
package io.renreto.common.core.service

data class Stimulation(
    val type: StimulationType,
    val params: StimulationParams,
)
