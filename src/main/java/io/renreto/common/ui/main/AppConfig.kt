/*
 * Constant settings: each getter returns the same fixed value on every read.
 */
package io.renreto.common.ui.main

object AppConfig {
    val channelSize: Int
        get() = 16
    val sampleRating: Int
        get() = 1000
    val isSustechSupported: Boolean
        get() = false
}
