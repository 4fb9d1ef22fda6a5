/*
 * Forwards stimulation start and stop requests to the wrapped Device and returns its Boolean
 * result unchanged.
 */
package io.renreto.common.core.task

import io.renreto.common.core.service.Device
import io.renreto.common.core.service.Stimulation

class StimTask(val device: Device) {

  suspend fun startStim(stimulation: Stimulation): Boolean {
    return device.startStimulation(stimulation)
  }

  suspend fun stopStim(): Boolean {
    return device.stopStimulation()
  }
}
