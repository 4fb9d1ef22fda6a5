/*
 * Runs a Task against an in-memory device and checks the CSV it records. Source keeps the sample
 * callback that Task passes to startTask, so the test thread can push samples itself. The task
 * runs in its own coroutine, so the test polls until that callback exists before it starts
 * recording. After stopping it reads the single file written to the temporary folder.
 */
package io.renreto.common.core

import io.renreto.common.core.file.edf.CSV
import io.renreto.common.core.service.Config
import io.renreto.common.core.service.Device
import io.renreto.common.core.service.DeviceItem
import io.renreto.common.core.service.Stimulation
import io.renreto.common.core.service.defaultConfig
import io.renreto.common.core.task.Task
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RecordingTest {
    @get:Rule
    val folder = TemporaryFolder()

    /** A device that hands its samples over when the test says so. */
    private class Source : Device {
        // Volatile, since the test thread polls it while Task sets it from an IO thread.
        @Volatile var onSample: ((Long, IntArray) -> Unit)? = null
        override val deviceInfo = DeviceItem(address = "00:00:00:00:00:00", rssi = 0, peripheral = Any())
        override val config: Config = defaultConfig()
        override suspend fun startTask(timestamp: Long, callback: (delta: Long, data: IntArray) -> Unit): Boolean {
            onSample = callback
            return true
        }
        // Every other call succeeds at once with fixed values, so Task sees a connected, idle
        // device.
        override suspend fun connect() = true
        override suspend fun disconnect() = true
        override fun readRegister(addresses: Array<Long>) = 0L
        override fun writeRegister(data: Array<Pair<Long, Long>>) {}
        override suspend fun isConnected() = true
        override suspend fun stopTask() = true
        override suspend fun startStimulation(stim: Stimulation) = true
        override suspend fun stopStimulation() = true
        override suspend fun sendHeartRate(us: Long) = true
        override suspend fun loadConfig() = config
        override suspend fun updateConfig(config: Config) = true
    }

    @Test
    fun csvIsWrittenInOneSecondSlicesWithEverySampleOnce() = runBlocking {
        val source = Source()
        val task = Task(source)
        // Runs on the IO pool; the loop below waits until startTask has handed over the callback.
        CoroutineScope(Dispatchers.IO).launch { task.start(1000) }
        while (source.onSample == null) Thread.sleep(10)
        task.startRecording(1000, folder.root.path)
        val t0 = 5_000_000_000L
        // 2500 samples 1000 apart, 2.5 s at rate 1000, with channel k holding 7560 + 1000 * k.
        for (i in 0 until 2500) source.onSample!!(t0 + i * 1000L, IntArray(16) { 7560 + it * 1000 })
        task.stopRecording()
        task.stop()

        val lines = folder.root.listFiles()!!.single().readLines()
        assertEquals("time,${(1..16).joinToString(",") { "channel-$it" }}", lines[0])
        // Two full seconds are flushed; the half second after them is not yet a slice.
        val rows = lines.drop(1)
        // The time column is each timestamp divided by 1000, one row for each of the first 2000
        // samples.
        assertEquals((0 until 2000).map { (t0 + it * 1000L) / 1000 }, rows.map { it.split(",")[0].toLong() })
        // Raw 7560 is written as 0.000, and each further 1000 raw adds 195.000, so channel 3
        // (9560) gives 390.000.
        assertEquals(listOf("0.000", "195.000", "390.000"), rows[0].split(",").subList(1, 4))
        // The time and 16 channel columns.
        assertEquals(17, rows.last().split(",").size)
        // A file that cannot be opened takes nothing, and says so.
        assertFalse(CSV("${folder.root.path}/missing", 1000, 16).append(listOf(Pair(t0, IntArray(16)))))
    }
}
