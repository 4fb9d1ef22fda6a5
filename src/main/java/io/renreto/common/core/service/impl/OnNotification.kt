/*
 * Single-method listener that receives each notified characteristic value as raw bytes.
 */
package io.renreto.common.core.service.impl

fun interface OnNotification {
    operator fun invoke(value: ByteArray)
}
