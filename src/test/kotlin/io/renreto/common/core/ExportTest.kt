/*
 * Checks the EDF+ writer, the MFCC filter bank, httpPost and the app config file, one test each.
 * The EDF test appends rows, closes with annotations, then reads the written file back byte by
 * byte: the header fields at their EDF offsets, the little-endian samples of each record and the
 * annotation strings. The HTTP test runs a local echo server on a free port and then calls a port
 * with no listener. The config test deletes the config file and reloads it, so it changes the file
 * on disk.
 */
package io.renreto.common.core

import com.github.quavobex.jdsp.speech.MFCC
import com.sun.net.httpserver.HttpServer
import core.getAppConfigFileName
import core.loadAppConfig
import core.saveAppConfig
import io.renreto.common.core.file.edf.EDF
import io.renreto.common.core.http.httpPost
import io.renreto.common.core.task.RECORDING_FILE_DIR
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.text.SimpleDateFormat
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class ExportTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun edfHoldsOneRecordPerSecondAndTheAnnotations() {
        // Two channels at 4 samples a second, as the record size below shows.
        val edf = EDF(folder.root.path, 4, 2)
        // A row of 3 values for 2 channels makes append refuse and return false.
        assertFalse(edf.append(listOf(Pair(0L, IntArray(3)))))
        // 2.5 seconds in one append write two records and keep half a second for the next append.
        val rows = (0 until 12).map { Pair(0L, intArrayOf(it, 16384 - it)) }
        assertTrue(edf.append(rows.take(10)))
        assertTrue(edf.append(rows.drop(10)))
        // Times are in microseconds; close gets the start, the end 3,000,000 us (3 s) later and
        // one annotation at 1.5 s.
        val startAt = 1_700_000_000_000_000L
        assertTrue(edf.close(startAt, startAt + 3_000_000, listOf(Pair(startAt + 1_500_000, "A-1"))))

        val time = SimpleDateFormat("HH_mm_ss")
        val file = folder.root.listFiles()!!.single()
        val day = SimpleDateFormat("yyyy-MM-dd").format(Date(startAt / 1000))
        // Names the file from the local date, the start and end times and the length in seconds.
        assertEquals("BCI-$day[${time.format(Date(startAt / 1000))}-${time.format(Date(startAt / 1000 + 3000))}](3s).edf", file.name)
        val bytes = file.readBytes()
        // The header is 256 bytes plus 256 per signal: (1 + 3) * 256 = 1024.
        val header = String(bytes, 0, 256 * 4, Charsets.US_ASCII)
        fun field(at: Int, width: Int) = header.substring(at, at + width).trim()
        assertEquals("0", field(0, 8))
        assertEquals("EDF+C", field(192, 44))
        assertEquals("3", field(236, 8))
        assertEquals("3", field(252, 4))
        assertEquals(listOf("Channel_1", "Channel_2", "EDF Annotations"), (0 until 3).map { field(256 + 16 * it, 16) })
        // A record: 4 samples of each channel and 64 two-byte samples of annotations, little-endian.
        val record = (4 + 4 + 64) * 2
        // 1024 + 3 * 144 = 1456 bytes: the header and three whole records.
        assertEquals(1024 + 3 * record, bytes.size)
        // Joins the low byte, masked, with the high byte, whose sign is kept, into a signed 16-bit
        // sample.
        fun sample(r: Int, i: Int) = (bytes[1024 + record * r + 2 * i].toInt() and 0xFF) or (bytes[1024 + record * r + 2 * i + 1].toInt() shl 8)
        // Record 2 holds rows 8 to 11: 8..11 on channel 1 and 16384 - 8 = 16376 down to 16373 on
        // channel 2.
        assertEquals(listOf(8, 9, 10, 11, 16376, 16375, 16374, 16373), (0 until 8).map { sample(2, it) })
        val annotations = String(bytes, 256 * 4, bytes.size - 256 * 4, Charsets.UTF_8)
        // Each record opens with its time-keeping entry (+0, +2), and the start, end and A-1
        // entries are written as text.
        listOf("+0\u0014\u0014\u0000", "+0\u0014Recording starts\u0014", "+1.5000\u0014A-1\u0014", "+2\u0014\u0014\u0000", "+3\u0014Recording ends\u0014")
            .forEach { assertTrue(it, it in annotations) }
    }

    @Test
    fun mfccFilterBankHasFiltersOfUnitArea() {
        val mfcc = MFCC()
        assertNull(mfcc.filterBank)
        // With 4096 bins over 16000 Hz a bin is about 3.9 Hz wide, which is the factor the sum is
        // scaled by.
        mfcc.initializeFilterBank(16000, 4096)
        val bank = mfcc.filterBank
        assertEquals(40, bank.size)
        bank.forEach { filter ->
            // Sampled at 3.9 Hz bins, a triangle keeps its unit area but for the sampling error.
            assertEquals(1.0, filter.sum() * 16000 / 4096, 0.05)
            // No bin past a triangle's end edge gets a (negative) weight.
            assertTrue(filter.all { it >= 0 })
        }
    }

    @Test
    fun httpPostSendsJsonAndReportsAnUnreachableServer() = runBlocking {
        // Port 0 lets the system pick a free port; the handler answers 201 with the request body.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/echo") { exchange ->
            val body = exchange.requestBody.readBytes()
            exchange.sendResponseHeaders(201, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            val response = httpPost("http://127.0.0.1:${server.address.port}/echo", mapOf("cmd" to 7))
            assertEquals(201, response.statusCode)
            // The map was sent as JSON, as the echoed body shows.
            assertEquals("{\"cmd\":7}", response.body)
        } finally {
            server.stop(0)
        }
        // Binds a free loopback port and closes it at once, so nothing listens there.
        val closed = ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress()).use { it.localPort }
        val failed = httpPost("http://127.0.0.1:$closed/echo", null)
        // An unreachable server gives status 0 and an empty body, not an exception.
        assertEquals(0, failed.statusCode)
        assertEquals("", failed.body)
    }

    @Test
    fun appConfigIsCreatedWithDefaultsAndKeepsTheRecordDirectory() {
        val file = File(getAppConfigFileName())
        // The config lives in the directory named by the compose.application.resources.dir
        // property.
        assertEquals(File(System.getProperty("compose.application.resources.dir"), "cbci-config.json"), file)
        file.delete()
        assertEquals("CBCI", loadAppConfig().appName)
        assertTrue(file.exists())

        // Saving also updates the global RECORDING_FILE_DIR that recordings use.
        saveAppConfig(loadAppConfig().apply { recordingFileDir = "/sdcard/records" })
        assertEquals("/sdcard/records", RECORDING_FILE_DIR)
        assertEquals("/sdcard/records", loadAppConfig().recordingFileDir)

        file.writeText("  ")
        // A blank file loads as an empty app name, not as the defaults.
        assertEquals("", loadAppConfig().appName)
    }
}
