package io.renreto.common.core.service

/**
 * Receives the raw byte payload, with no parsing applied.
 */
interface OnNotificationCallback {
    fun invoke(data: ByteArray)
}
