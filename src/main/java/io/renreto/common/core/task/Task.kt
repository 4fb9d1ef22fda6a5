/*
 * Runs one acquisition session on a Device. start() registers a per-sample callback that puts each
 * sample into a timestamp-keyed map and calls saveFile(), then blocks in a heartbeat loop until
 * stop() clears working. saveFile() appends slices of at least one second to the CSV exporter
 * while recording, and prunes old samples so the map stays a sliding window. getTimeSequence()
 * reads that same map to return one channel's scaled values, optionally notch-filtered. Wall-clock
 * marks are currentTimeMillis times 1000, matching the microsecond constants, and startRecording()
 * must precede stopRecording(), since a non-null exportFile is what enables writing.
 */
package io.renreto.common.core.task

import io.renreto.common.core.fft.FFT
import io.renreto.common.core.file.edf.CSV
import io.renreto.common.core.file.edf.Exporter
import io.renreto.common.core.service.Bluetooth
import io.renreto.common.core.service.Config
import io.renreto.common.core.service.Device
import io.renreto.common.ui.main.AppConfig

import java.util.ArrayList
import java.util.UUID
import java.util.Date
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

var RECORDING_FILE_DIR = ""

fun randomSecretString() = UUID.randomUUID().toString()

/**
 * Pruning threshold for store, in microseconds (12,000,000 = 12 s): once currentAt is more than
 * this past lastStoreAt, keys older than lastStoreAt are dropped, so the map keeps roughly 12 to
 * 24 seconds of samples.
 */
const val MAX_WINDOW_SIZE = 12000000

/**
 * Minimum span, in microseconds, between exporter appends: saveFile writes only when currentAt is
 * at least one second past lastRecordSaveAt.
 */
const val MAX_RECORD_INTERVAL_US = 1000000

const val FILE_BATCH_SIZE = 1000

/**
 * 该类代表一次记录任务。
 */
class Task(private val device: Device) {

    /**
     * IO-dispatched scope used by init to connect a Bluetooth device in the background.
     */
    val scope = CoroutineScope(Dispatchers.IO)

    // 下位机配置
    private var config: Config? = null

    // 是否处于工作中
    val isWorking get() = working
    val isRecording get() = recording

    // 任务参数
    private var startAt = 0L
    private var endAt = 0L

    // 录制起止时间
    private var recordStartAt = 0L
    private var recordEndAt = 0L

    private var working = false
    private var samplingRate = AppConfig.sampleRating
    /**
     * Range from task start to the newest sample; until a sample newer than startAt arrives it
     * collapses to (startAt, startAt) rather than going backwards.
     */
    val maxInterval get() = if (currentAt > startAt) Pair(startAt, currentAt) else Pair(startAt, startAt)
    val taskStartAt get() = startAt
    // 记录：时间戳 -> (时间戳, 各通道数据)
    private var store = ConcurrentHashMap<Long, Pair<Long, IntArray>>()
    /**
     * Timestamp of the latest sample, set by the device callback; saveFile, pruning and
     * annotations all treat it as the current time.
     */
    private var currentAt = 0L
    /**
     * Lower bound for pruning: keys below it are removed on the next prune, after which it moves
     * up to currentAt.
     */
    private var lastStoreAt = 0L
    private val fft = FFT()

    private var exportFile: Exporter? = null
    private var annotations = ArrayList<Pair<Long, String>>()
    private var recording = false
    private var secret = randomSecretString()

    // 出现丢包时补零
    private var fixPackageLoss: Boolean = false

    /**
     * For a Bluetooth device the connection is started asynchronously, so the constructor returns
     * before connect() completes; an already connected device is left alone.
     */
    init {
        if (device is Bluetooth) {
            scope.async {
                if (device.isConnected()) return@async
                if (!device.connect()) {
                    throw Exception("Task create fail: can not connect this device.")
                }
            }
        }
    }

    /**
     * 开始记录任务。
     */
    suspend fun start(samplingRate: Int) {
        this.samplingRate = samplingRate

        // config is read here and later dereferenced with !! in getTimeSequence, so filtered reads
        // require start() to have run.
        config = device.config

        // Milliseconds times 1000 gives microseconds, the unit the interval constants use.
        startAt = System.currentTimeMillis() * 1000
        println("[Task] /start, at: $startAt")
        working = true
        // Each callback updates currentAt before calling saveFile, so elapsed time is measured
        // against the new sample; that sample itself falls outside the half-open slice and is
        // written with the next one.
        device.startTask(startAt) { timestamp, data ->
            currentAt = timestamp
            store[timestamp] = Pair(timestamp, data)
            dataReceived++
            saveFile()
        }

        // runBlocking waits for startWork, which loops until working is false, so start() does not
        // return until stop() is called from another coroutine or thread.
        runBlocking {
            // 自动上报心跳
            startWork()
        }
    }

    /**
     * 停止目前正在运行的任务。
     */
    suspend fun stop() {
        // Clearing this flag is the only way the heartbeat loop ends; it is noticed at the next
        // check, which may come after the current ten-minute delay.
        working = false
        endAt = System.currentTimeMillis() * 1000
        device.stopTask()
        // This final call writes a pending slice only if at least one second has accumulated since
        // the last save.
        saveFile()
    }

    private var lastRecordSaveAt: Long = 0

    private var dataReceived = 0

    /**
     * Writes the samples in [lastRecordSaveAt, currentAt) to the exporter once that span reaches
     * MAX_RECORD_INTERVAL_US, then prunes the store. Because lastRecordSaveAt starts at 0, the
     * first write covers every sample currently held.
     */
    fun saveFile() {
        if (exportFile != null) {
            val end = currentAt
            if (end - lastRecordSaveAt >= MAX_RECORD_INTERVAL_US) {
                val start = lastRecordSaveAt
                val slice = store.filter { start <= it.key && it.key < end }
                val sliceTimeSorted = slice.toSortedMap()
                if (fixPackageLoss) {
                    val timeSeq = sliceTimeSorted.map { it.key }
                    // broken counts samples missing from a one-second slice, e.g. 250 Hz with 240
                    // present gives 10, and caps how many filler rows are inserted; interval is
                    // the expected spacing, 1,000,000 / 250 = 4,000 µs.
                    var broken = samplingRate - timeSeq.size
                    val interval = (1000000 / samplingRate).toLong()
                    for (i in 1 until timeSeq.size) {
                        // A gap wider than one interval is filled at each interval step, e.g.
                        // samples at 0 and 12,000 µs get filler at 4,000 and 8,000.
                        if (timeSeq[i] - timeSeq[i - 1] > interval) {
                            if (broken <= 0) {
                                break
                            }
                            var ts = timeSeq[i - 1] + interval
                            val max = timeSeq[i] - interval
                            while (ts <= max) {
                                if (broken < 0) {
                                    break
                                }
                                // Filler holds 7560 in every channel, the same offset
                                // getTimeSequence subtracts, so padded points read as zero after
                                // scaling.
                                broken--
                                val dummy = Pair(ts, IntArray(AppConfig.channelSize).apply { for (c in 0 until AppConfig.channelSize) this[c] = 7560 })
                                sliceTimeSorted[ts] = dummy
                                ts += interval
                            }
                        }
                    }
                    // If the slice spans less than one second, filler is added from the last
                    // timestamp onward until the span reaches a full second or the broken budget
                    // runs out.
                    if (timeSeq.last() - timeSeq.first() < 1000000) {
                        var ts = timeSeq.last()
                        val max = ts + (1000000 - (timeSeq.last() - timeSeq.first()))
                        while (ts <= max) {
                            if (broken < 0) {
                                break
                            }
                            broken--
                            val dummy = Pair(ts, IntArray(AppConfig.channelSize).apply { for (c in 0 until AppConfig.channelSize) this[c] = 7560 })
                            sliceTimeSorted[ts] = dummy
                            ts += interval
                        }
                    }
                }
                // Values already carry their timestamps; they are sorted by timestamp again before
                // being handed to the exporter.
                val sliceFinal = sliceTimeSorted.map { it.value }
                val success = exportFile?.append(sliceFinal.sortedBy { it.first })
                // The save point moves to end whether or not append succeeded, so a failed slice
                // is not written again.
                lastRecordSaveAt = end
                println("[Task] EDF file slice-save success? $success")
            }
        }
        // Removal uses the previous lastStoreAt, so afterwards the map still holds at least the
        // last 12 s; ConcurrentHashMap iteration tolerates removing entries inside the loop.
        if (this.currentAt - lastStoreAt > MAX_WINDOW_SIZE) {
            println("${this.currentAt} - $lastStoreAt = ${this.currentAt - lastStoreAt}")
            for (k in store) {
                if (k.key < lastStoreAt) {
                    store.remove(k.key)
                }
            }
            lastStoreAt = this.currentAt
        }
    }

    /**
     * Returns sorted timestamps in [start, end], both ends inclusive, and one channel's values
     * converted as (raw − 7560) × 0.195; without filtering the two arrays have the same length.
     */
    fun getTimeSequence(channelIndex: Int, start: Long, end: Long, enableBandstop50Hz: Boolean = false, enableBandstop50HzHarmonic: Boolean = false): Pair<LongArray, DoubleArray> {
        return if (enableBandstop50Hz) {
            val timestamps = store
                .filter { start <= it.key && it.key <= end }
                .toSortedMap()
                .map { it.key }
                .toLongArray()
            // 向前多取半秒数据，滤波后再截掉
            var actualInputWindow = 1000000L / 2
            // Filtering reads from half a second before start so the filter's start-up region can
            // be cut off afterwards, e.g. 250 Hz over one second gives 250 timestamps and about
            // 375 values, of which the last 250 are kept.
            var startNew = start - actualInputWindow
            var results = store
                    .filter { startNew <= it.key && it.key <= end }
                    .toSortedMap()
                    .map { (it.value.second[channelIndex] - 7560) * 0.195 }
                    .toDoubleArray()
            // Each notch band is applied only above a rate threshold, e.g. 104 is twice the 52 Hz
            // upper edge; the filter itself is given config.sr, not samplingRate.
            if (samplingRate > 104) {
                results = fft.filter(results, config!!.sr.toDouble(), Pair(48.0, 52.0))
            }
            if (enableBandstop50HzHarmonic) {
                if (samplingRate > 204) {
                    results = fft.filter(results, config!!.sr.toDouble(), Pair(98.0, 102.0))
                    if (samplingRate > 302) {
                        results = fft.filter(results, config!!.sr.toDouble(), Pair(148.0, 152.0))
                        if (samplingRate > 404) {
                            results = fft.filter(results, config!!.sr.toDouble(), Pair(198.0, 202.0))
                        }
                    }
                }
            }
            // Keeps the trailing values that match the timestamp count; maxOf holds the start
            // index at 0 when there are fewer values than timestamps.
            results = results.sliceArray(maxOf(results.size - timestamps.size, 0) until results.size)
            Pair(timestamps, results)
        } else {
            val results = store
                    .filter { start <= it.key && it.key <= end }
                    .toSortedMap()
            Pair(results.map { it.key }.toLongArray(), results.map { (it.value.second[channelIndex] - 7560) * 0.195 }.toDoubleArray())
        }
    }

    /**
     * 发送心率。
     */
    private suspend fun startWork() = coroutineScope {
        startAt = System.currentTimeMillis() * 1000
        println("WORK::${Date(startAt / 1000)}")
        device.sendHeartRate(startAt)
        if (!working) {
            return@coroutineScope
        }
        // 10 × 60 × 1000 ms puts ten minutes between heart-rate sends.
        delay(10 * 60 * 1000)
        while (true) {
            if (!working) {
                return@coroutineScope
            }
            println("WORK::${Date()}")
            device.sendHeartRate(System.currentTimeMillis() * 1000)
            if (!working) {
                return@coroutineScope
            }
            delay(10 * 60 * 1000)
        }
    }

    /**
     * Enables exporting by creating the CSV writer and clears annotations from any earlier
     * recording; lastRecordSaveAt is not reset, so the first slice starts at the previous save
     * point.
     */
    fun startRecording(sampleFrequency: Int, dir: String) {
        annotations.clear()
        exportFile = CSV(dir, sampleFrequency, AppConfig.channelSize)
        // Stored one second early; stopRecording adds the second back, so the start passed to
        // close equals this call's time.
        recordStartAt = System.currentTimeMillis() * 1000 - 1000000
        println("[Task] Recording start!")
    }

    suspend fun stopRecording() {
        recordEndAt = System.currentTimeMillis() * 1000
        // Waits 500 ms before closing; the end passed to close is recordEndAt minus 500,000 µs,
        // half a second before stopRecording was called.
        delay(500)
        println("[Task] EDF file close success? ${exportFile?.close(recordStartAt + 1000000, recordEndAt - 500000, annotations)}")
        // With exportFile null, saveFile skips writing until the next startRecording.
        exportFile = null
        println("[Task] Recording stop!")
    }

    fun appendAnnotation(tag: String) {
        // Annotations are stamped with the newest sample's timestamp, not the wall clock.
        annotations.add(Pair(currentAt, tag))
        println("New Annotation [${currentAt}: $tag] inserted.")
    }

}
