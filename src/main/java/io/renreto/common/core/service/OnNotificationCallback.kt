/*
 * Functional interface taking raw notification bytes; callable like a function.
 */
package io.renreto.common.core.service

fun interface OnNotificationCallback {
    operator fun invoke(data: ByteArray)
}
