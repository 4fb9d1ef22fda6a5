/*
 * Holds an HTTP status code and the response body as text.
 */
package io.renreto.common.core.http

data class X16HttpResponse(
    val statusCode: Int,
    val body: String,
)
