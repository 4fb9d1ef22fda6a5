/*
 * Sends a JSON POST request through one shared OkHttp client and returns the status code and body
 * text. A refused connection becomes status 0 with an empty body.
 */
package io.renreto.common.core.http

import core.gson
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.net.ConnectException
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * A single shared client, so every httpPost call reuses its connection pool.
 */
val okHttp3 = OkHttpClient.Builder().build()

suspend fun httpPost(
    url: String,
    body: Any?,
): X16HttpResponse =
    suspendCoroutine { continuation ->
        val json = gson.toJson(body)
        val requestBody = json.toRequestBody()
        val request: Request =
            Request
                .Builder()
                .url(url)
                .post(requestBody)
                .build()

        try {
            // execute() blocks the calling thread, so the continuation is resumed before
            // suspendCoroutine returns.
            val response = okHttp3.newCall(request).execute()
            continuation.resume(X16HttpResponse(response.code, response.body!!.string()))
        } catch (ex: ConnectException) {
            ex.printStackTrace()
            // Status 0 tells callers the connection failed; other exceptions are not caught here.
            continuation.resume(X16HttpResponse(0, ""))
        }
    }
