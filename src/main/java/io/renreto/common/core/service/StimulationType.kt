/*
 * Lists the three waveform kinds that a Stimulation pairs with parameters.
 */
package io.renreto.common.core.service

enum class StimulationType {
    SIN,
    SQUARE,
    CONSTANT,
}
