/*
 * Parameters for a constant stimulation, where current can change after construction and time
 * cannot.
 */
package io.renreto.common.core.service

data class StimulationConstantParams(
    var current: Int,
    val time: Int
) : StimulationParams
