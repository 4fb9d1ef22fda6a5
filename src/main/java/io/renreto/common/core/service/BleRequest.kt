/*
 * Writes one JSON command to a BLE device. When a reply is needed, it registers itself in the
 * device's requestResponse map under its request id. It then polls until isDone is set or the
 * timeout count runs out, removes itself from the map and returns whatever response holds.
 */
package io.renreto.common.core.service

import core.gson
import kotlinx.coroutines.delay

class BleRequest(val device: BluetoothImpl, val cmd: Int, val payload: HashMap<String, Any?>, val needResp: Boolean = false) {

    @Volatile
    var response: BleResponse? = null

    @Volatile
    var isDone = false

    var requestAt: Long = 0L

    suspend fun doRequest(): BleResponse? {
        requestAt = System.currentTimeMillis()
        val requestId = getRequestId()

        // Both keys are written into the caller's own payload map, so that map is changed.
        payload["req"] = requestId
        payload["cmd"] = cmd

        val data = gson.toJson(payload)
        val result = device.doWrite(SERVICE_UUID, CHARACTERISTIC_UUID_ACE1, data.toByteArray(Charsets.UTF_8))
        // Requests that need no reply return null straight after the write, even when it
        // succeeded.
        if (!needResp) {
            return null
        }

        if (!result) {
            return null
        }

        println("[BCI] doRequest start.")
        println("[BCI] requestId: $requestId")
        device.requestResponse[requestId] = this
        // Poll roughly once per millisecond until the response arrives or the timeout runs out
        var timeout = BLEX_REQUEST_TIMEOUT
        // The limit counts loop passes, and delay(1) waits at least 1 ms, so the real wait can be
        // longer.
        while (!isDone && timeout > 0) {
            delay(1)
            --timeout
        }
        device.requestResponse.remove(requestId)

        println("[BCI] doRequest done.")
        println("[BCI] resp: $response")

        return response
    }

    private fun getRequestId(): Int {
        return bleRequestId
    }
}
