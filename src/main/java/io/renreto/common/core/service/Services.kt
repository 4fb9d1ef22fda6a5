/*
 * Keeps a global focused Device reference and builds the default Config from
 * AppConfig.sampleRating.
 */
package io.renreto.common.core.service

import io.renreto.common.ui.main.AppConfig

var currentFocusedDevice: Device? = null

fun defaultConfig(): Config {
    return Config(sr = AppConfig.sampleRating, u = true, m = true, d = true, h = false, lb = 0, ub = 0, dsp = true, dspCf = 10)
}
