/*
 * Base for a Bluetooth LE device: subclasses supply the GATT primitives (subscribe, unsubscribe,
 * read, write), and this class builds device commands, streaming, stimulation and configuration on
 * top of them. Commands go through doRequest, which makes sure replies on ACE1 are subscribed and
 * hands each decoded reply to the pending BleRequest in requestResponse that has the same req id.
 * postConnection must run after each connect: it resets the reply subscription and, in the
 * background, sets up ACE2 and battery-level notifications. Configuration is cached in
 * cachedConfig, which changes only after a successful update or load, or on the first read of
 * config.
 */
package io.renreto.common.core.service

import core.gson
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Top-level, so one counter is shared by every device instance in the process.
 */
var bleRequestId = 0x10

const val BLEX_REQUEST_TIMEOUT = 8000

/**
 * All UUIDs here follow the Bluetooth base UUID form, with a 16-bit short id placed after the
 * leading 0000.
 */
val SERVICE_UUID: UUID = UUID.fromString("0000ace0-0000-1000-8000-00805f9b34fb")
val SERVICE_UUID_FADD: UUID = UUID.fromString("0000fadd-0000-1000-8000-00805f9b34fb")

internal val CHARACTERISTIC_UUID_ACE1: UUID = UUID.fromString("0000ace1-0000-1000-8000-00805f9b34fb")
internal val CHARACTERISTIC_UUID_ACE2: UUID = UUID.fromString("0000ace2-0000-1000-8000-00805f9b34fb")
internal val CHARACTERISTIC_UUID_ACE3: UUID = UUID.fromString("0000ace3-0000-1000-8000-00805f9b34fb")

/**
 * 0x180F and 0x2A19 are the standard Battery Service and Battery Level characteristic.
 */
internal val SERVICE_UUID_BATTERY: UUID = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb")
internal val CHARACTERISTIC_UUID_BATTERY_LEVEL: UUID = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb")

abstract class BluetoothImpl(override val deviceInfo: DeviceItem) : Device {

    /**
     * # Service Management
     */
    val scope = CoroutineScope(Dispatchers.IO)

    /**
     * # Protocol Level Communication
     */
    val requestResponse = ConcurrentHashMap<Int, BleRequest>()

    abstract suspend fun doSubscribe(
        service: UUID,
        characteristic: UUID,
        onNotify: OnNotificationCallback
    ): Boolean

    abstract suspend fun doUnsubscribe(
        service: UUID,
        characteristic: UUID
    ): Boolean

    abstract suspend fun doRead(service: UUID, characteristic: UUID): ByteArray?
    abstract suspend fun doWrite(service: UUID, characteristic: UUID, data: ByteArray): Boolean

    // Replies come back as BleResponse JSON on ACE1; each one completes the request of its req.
    private var repliesSubscribed = false

    suspend fun doRequest(cmd: Int, payload: HashMap<String, Any?>, needResp: Boolean = false): BleResponse? {
        // Subscribed before the first request is written, so that a reply right after it is not lost.
        if (!repliesSubscribed) {
            // The subscribe result is stored, so a failed subscribe is tried again on the next
            // request.
            repliesSubscribed = doSubscribe(SERVICE_UUID, CHARACTERISTIC_UUID_ACE1) { reply ->
                val response = gson.fromJson(String(reply, Charsets.UTF_8), BleResponse::class.java)
                // A reply whose req has no entry in the map is dropped. response is set before
                // isDone, so code that waits on isDone finds the response already in place.
                requestResponse[response.req]?.apply {
                    this.response = response
                    isDone = true
                }
            }
        }
        return BleRequest(this, cmd, payload, needResp).doRequest()
    }

    fun postConnection() {
        // Forces the next doRequest to subscribe to ACE1 again on the new connection.
        repliesSubscribed = false
        // Returns at once; all the setup below runs in the background, and the Deferred is not
        // kept.
        CoroutineScope(Dispatchers.IO).async {
            withContext(Dispatchers.IO) {
                /**
                 * Instrumeting the global callbacks/handler
                 */
                doUnsubscribe(SERVICE_UUID, CHARACTERISTIC_UUID_ACE2)
                if (doSubscribe(SERVICE_UUID, CHARACTERISTIC_UUID_ACE2) {
                        println("IMU Received::")
                    }) {
                    println("[Device/Bluetooth] FAD2 working...")
                }

                /** Subscribe to Battery Level Notifications */
                delay(1000)
                doSubscribe(SERVICE_UUID_BATTERY, CHARACTERISTIC_UUID_BATTERY_LEVEL) {
                    if (it.isNotEmpty()) {
                        // Uses only the first byte; Byte.toInt() is signed, so 0x64 gives 100 but
                        // bytes above 0x7F come out negative.
                        onBatteryLevelUpdate(it[0].toInt())
                    }
                }

                // poll the battery level a few times
                repeat(4) {
                    // Four reads, each after a 200 ms delay, report through the same callback as
                    // the notifications.
                    delay(200)
                    doRead(SERVICE_UUID_BATTERY, CHARACTERISTIC_UUID_BATTERY_LEVEL)?.let {
                        if (it.isNotEmpty()) {
                            onBatteryLevelUpdate(it[0].toInt())
                        }
                    }
                }
            }
        }
    }

    // Only ACE2 is unsubscribed; the ACE1 and battery subscriptions are left in place.
    suspend fun preDisconnection() {
        doUnsubscribe(SERVICE_UUID, CHARACTERISTIC_UUID_ACE2)
    }

    /**
     * BCI Task Management
     */

    private var secret = ""
    override suspend fun startTask(startAt: Long, callback: (Long, IntArray) -> Unit): Boolean {

        println("[BCI] task start.")

        delay(200)

        // Each notification is parsed against startAt + 200_000 (startAt 1_000_000 gives
        // 1_200_000); a null parse drops the packet, and each (t, d) pair goes to the callback.
        val taskRes =
            doSubscribe(SERVICE_UUID, CHARACTERISTIC_UUID_ACE3) { pkt ->
                val recv = parsePacket(startAt + 200_000, pkt)
                recv?.forEach { (t, d) ->
                    callback(t.toLong(), d)
                }
            }
        println("[BCI] task notification register success?: $taskRes")
        // Reports only whether notifications were registered; no command is written to the device
        // here.
        return taskRes
    }

    override suspend fun stopTask(): Boolean {
        // Waits for the reply; any non-null response counts as success, whatever its content.
        return doRequest(5, hashMapOf(), true)?.let { true } ?: false
    }

    /**
     * HR control
     */
    override suspend fun sendHeartRate(us: Long): Boolean {
        // needResp is false, so nothing is awaited and true is returned whatever happens; ts is us
        // / 1000 with integer division, so 1_234_567 becomes 1234.
        doRequest(
            4, hashMapOf(
                "secret" to secret,
                "ts" to us / 1000
            )
        )
        return true
    }

    /**
     * Override/Update Config
     */
    override suspend fun updateConfig(config: Config): Boolean {
        val params = hashMapOf<String, Any?>(
            "sr" to config.sr,
            "u" to config.u,
            "m" to config.m,
            "d" to config.d,
            "h" to config.h,
            "ub" to config.ub,
            "lb" to config.lb,
            "dsp" to config.dsp,
            "dspCf" to config.dspCf,
        )
        // The cache is replaced only when a reply arrives; with no reply the old config stays and
        // false is returned.
        return doRequest(8, params, true)?.let {
            cachedConfig = config
            true
        } ?: false
    }

    override suspend fun loadConfig(): Config {
        // If parsing the reply data yields null, the current config is used instead; with no reply
        // nothing is cached and config is returned.
        return (doRequest(7, hashMapOf(), true)?.let {
            gson.fromJson(it.data, Config::class.java) ?: config
        }?.also {
            cachedConfig = it
        } ?: config)
    }

    private var cachedConfig: Config? = null
    // The first read stores defaultConfig(), so later reads give the same instance until an update
    // or load replaces it.
    override val config: Config get() = cachedConfig ?: defaultConfig().also { cachedConfig = it }
    override fun writeRegister(data: Array<Pair<Long, Long>>): Unit = TODO("Not yet implemented")
    override fun readRegister(addresses: Array<Long>): Long = TODO("Not yet implemented")


    override suspend fun startStimulation(stim: Stimulation): Boolean {
        // Writes to characteristic ACE1 under the FADD service, not under SERVICE_UUID where the
        // command replies arrive.
        return doWrite(SERVICE_UUID_FADD, CHARACTERISTIC_UUID_ACE1, encodeStimulationPayload(stim))
    }

    override suspend fun stopStimulation(): Boolean {
        // A fixed three-byte packet: 0x01, the code of '#' (0x23), then 0x00.
        val cmdPacket = byteArrayOf(0x01.toByte(), '#'.code.toByte(), 0x00.toByte())
        return doWrite(SERVICE_UUID_FADD, CHARACTERISTIC_UUID_ACE1, cmdPacket)
    }
    // The default only prints; assign a new lambda to receive battery levels from the
    // notifications and reads in postConnection.
    var onBatteryLevelUpdate = { it: Int ->
        println("Ignored Reading...[BatteryLevel=$it]")
    }

    var onACE2Callback = {ts: Long, data: FloatArray ->
        println("Ignored Notification... [ACE2]")
    }

    var onACE3Callback = {ts: Long, data: IntArray ->
        println("Ignored Notification... [ACE3]")
    }
}
