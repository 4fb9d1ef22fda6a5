/*
 * Groups a device's settings into one data class value; defaultConfig builds the standard
 * instance.
 */
package io.renreto.common.core.service

data class Config(
    var sr: Int,
    val u: Boolean,
    val m: Boolean,
    val d: Boolean,
    val h: Boolean,
    val lb: Int,
    val ub: Int,
    val dsp: Boolean,
    val dspCf: Int = 10
)
