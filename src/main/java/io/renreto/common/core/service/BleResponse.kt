/*
 * A BLE reply: request id, status text and data string.
 */
package io.renreto.common.core.service

data class BleResponse(
    val req: Int,
    val status: String,
    val data: String,
)
