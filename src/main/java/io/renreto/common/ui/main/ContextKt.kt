@file:JvmName("ContextKt")

package io.renreto.common.ui.main

/**
 * Private and constant false, so it cannot be changed from outside this file.
 */
private const val ENABLE_SUSTECH_VERSION = false
