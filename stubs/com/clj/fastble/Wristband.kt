// Simulated EMG wristband at the other end of the FastBle stand-in (no device can be had here).
// While ACE3 (service ace0) is subscribed it streams sampling packets: 0x03, then records of a
// 4-byte sample index, a count of 16 and 16 big-endian values around 7560, computed from a few
// sine waves per channel (a 50 Hz hum and its harmonic among them) at 1000 samples/s. Battery level
// (180f/2a19) drains with connected time. A JSON request written to ACE1 is answered on ACE1 for
// cmd 5 (stop task), cmd 7 (the current config) and cmd 8 (stores the config sent); stimulation
// packets written to service fadd are kept.
package com.clj.fastble

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.PI
import kotlin.math.roundToInt
import kotlin.math.sin

class Wristband(val mac: String) {

    /** The device's own configuration, changed by cmd 8. */
    @Volatile
    var config: JsonObject = JsonParser.parseString(
        """{"sr":1000,"u":true,"m":true,"d":true,"h":true,"lb":100,"ub":500,"dsp":true,"dspCf":3}"""
    ).asJsonObject

    /** Every stimulation packet written to service fadd, in order. */
    val stimulations = CopyOnWriteArrayList<ByteArray>()

    private val connectedAt = System.currentTimeMillis()
    private val subscriptions = ConcurrentHashMap<String, (ByteArray) -> Unit>()
    private val replies = ConcurrentLinkedQueue<ByteArray>()
    private var streamStartedAt = 0L
    private var nextSample = 0L
    private var lastBatteryAt = 0L

    @Volatile
    private var running = true

    private val radio = Thread {
        while (running) {
            Thread.sleep(TICK_MS)
            tick(System.currentTimeMillis())
        }
    }.apply { isDaemon = true; start() }

    val batteryLevel: Int get() = (100 - ((System.currentTimeMillis() - connectedAt) / 60_000).toInt()).coerceAtLeast(0)

    fun disconnect() {
        running = false
        subscriptions.clear()
    }

    fun subscribe(service: String, characteristic: String, onChange: (ByteArray) -> Unit): Boolean {
        if (key(service, characteristic) !in NOTIFYING) return false
        if (characteristic.startsWith(ACE3) && !subscriptions.containsKey(key(service, characteristic))) {
            streamStartedAt = System.currentTimeMillis()
            nextSample = 0
        }
        subscriptions[key(service, characteristic)] = onChange
        return true
    }

    fun unsubscribe(service: String, characteristic: String) = subscriptions.remove(key(service, characteristic)) != null

    fun read(service: String, characteristic: String): ByteArray? =
        if (key(service, characteristic) == BATTERY) byteArrayOf(batteryLevel.toByte()) else null

    fun write(service: String, characteristic: String, data: ByteArray): Boolean = when (key(service, characteristic)) {
        REQUEST -> request(JsonParser.parseString(String(data, Charsets.UTF_8)).asJsonObject)
        STIMULATION -> stimulations.add(data.copyOf())
        else -> false
    }

    private fun request(payload: JsonObject): Boolean {
        val reply = JsonObject()
        reply.add("req", payload.get("req"))
        reply.addProperty("status", "ok")
        when (payload.get("cmd")?.asInt) {
            5 -> reply.addProperty("data", "")
            7 -> reply.addProperty("data", config.toString())
            8 -> {
                config = payload.deepCopy().apply { remove("req"); remove("cmd") }
                reply.addProperty("data", "")
            }
            else -> return true
        }
        replies.add(reply.toString().toByteArray(Charsets.UTF_8))
        return true
    }

    private fun tick(now: Long) {
        while (true) {
            val reply = replies.poll() ?: break
            subscriptions[REQUEST]?.invoke(reply)
        }
        subscriptions[BATTERY]?.let {
            if (now - lastBatteryAt >= 1000) {
                lastBatteryAt = now
                it(byteArrayOf(batteryLevel.toByte()))
            }
        }
        val stream = subscriptions[SAMPLING] ?: return
        val due = (now - streamStartedAt) * SAMPLES_PER_SECOND / 1000
        while (nextSample < due) {
            val count = minOf(RECORDS_PER_PACKET.toLong(), due - nextSample).toInt()
            val packet = ByteArray(1 + count * (5 + CHANNELS * 2))
            packet[0] = 0x03
            var i = 1
            repeat(count) {
                val index = nextSample++
                for (shift in intArrayOf(24, 16, 8, 0)) packet[i++] = (index shr shift).toByte()
                packet[i++] = CHANNELS.toByte()
                for (channel in 0 until CHANNELS) {
                    val value = sample(channel, index.toDouble() / SAMPLES_PER_SECOND)
                    packet[i++] = (value shr 8).toByte()
                    packet[i++] = value.toByte()
                }
            }
            stream(packet)
        }
    }

    /** Raw value of one channel at t seconds: its own rhythm, a 50 Hz hum and the hum's 100 Hz harmonic. */
    private fun sample(channel: Int, t: Double): Int =
        (7560 + 300 * sin(2 * PI * (2 + channel) * t + channel) + 150 * sin(2 * PI * 50 * t) + 60 * sin(2 * PI * 100 * t)).roundToInt()

    private fun key(service: String, characteristic: String) = "${service.take(8)}/${characteristic.take(8)}".lowercase()

    companion object {
        /** The wristbands that are connected now, by MAC. */
        val connected = ConcurrentHashMap<String, Wristband>()

        private const val TICK_MS = 10L
        private const val CHANNELS = 16
        private const val SAMPLES_PER_SECOND = 1000
        private const val RECORDS_PER_PACKET = 13
        private const val ACE3 = "0000ace3"
        private const val REQUEST = "0000ace0/0000ace1"
        private const val SAMPLING = "0000ace0/0000ace3"
        private const val BATTERY = "0000180f/00002a19"
        private const val STIMULATION = "0000fadd/0000ace1"
        private val NOTIFYING = setOf(REQUEST, "0000ace0/0000ace2", SAMPLING, BATTERY)
    }
}
