package io.renreto.common.core.service.impl

/**
 * Callback receiving each characteristic change payload, never null.
 */
interface OnNotification {
    operator fun invoke(value: ByteArray)
}
