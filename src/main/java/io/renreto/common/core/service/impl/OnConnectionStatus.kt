/*
 * Single-method listener for connection state; Connector only ever reports connecting, connected
 * and disconnected.
 */
package io.renreto.common.core.service.impl

fun interface OnConnectionStatus {
    enum class Status {
        connected,
        disconnected,
        connecting,
        services_discovering,
        disconnecting,
    }

    operator fun invoke(status: Status)
}
