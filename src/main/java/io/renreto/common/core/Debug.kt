/*
 * Holds a log tag string and a debug switch that is on.
 */
package io.renreto.common.core

const val TAG = "[BCI]"

const val ENABLE_DEBUG = true
