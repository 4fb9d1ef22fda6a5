/*
 * Declares a file-private debug switch, set to false, and a log tag string.
 */
package io.renreto.common.core.service.impl

private const val ENABLE_DEBUG = false
private const val TAG = "BCI Gatt"
