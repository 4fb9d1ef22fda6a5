/*
 * Checks parsePacket, timeRangeAt and its labels, systemOS and FFT band-stop filtering. record
 * builds one sampling record as the parser expects it: a 4-byte big-endian index, a value count,
 * then big-endian 16-bit values. The filter test measures the amplitude of a frequency with one
 * DFT bin over the filtered signal.
 */
package io.renreto.common.core

import core.OS
import core.TimeAt
import core.systemOS
import core.timeRangeAt
import io.renreto.common.core.fft.FFT
import io.renreto.common.core.service.parsePacket
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

class SignalTest {
    private fun record(index: Int, values: IntArray) = byteArrayOf(
        (index shr 24).toByte(), (index shr 16).toByte(), (index shr 8).toByte(), index.toByte(), values.size.toByte()
    ) + values.flatMap { listOf((it shr 8).toByte(), it.toByte()) }.toByteArray()

    @Test
    fun samplingPacketGivesOneTimestampedRowPerRecord() {
        val a = IntArray(16) { 7560 + it }
        // Values up to 65535 come back as they are, so they are read as unsigned 16-bit.
        val b = IntArray(16) { 65535 - it }
        // Sample 5,000,000 comes past 4,294,967,295 us, the 32-bit limit, after 72 minutes.
        val rows = parsePacket(1_000_000, byteArrayOf(3) + record(0, a) + record(70_000, b) + record(5_000_000, a))!!
        assertEquals(listOf(1_000_000UL, 71_000_000UL, 5_001_000_000UL), rows.map { it.first })
        assertArrayEquals(a, rows[0].second)
        assertArrayEquals(b, rows[1].second)
    }

    @Test
    fun samplingPacketRejectsOtherKindsAndStopsAtBrokenRecords() {
        // A packet whose first byte is not 3, or an empty one, gives null, not an empty list.
        assertNull(parsePacket(0, byteArrayOf(2) + record(0, IntArray(16))))
        assertNull(parsePacket(0, byteArrayOf()))
        val whole = record(1, IntArray(16) { 7560 })
        // A truncated second record is dropped, the first is kept.
        assertEquals(1, parsePacket(0, byteArrayOf(3) + whole + whole.copyOf(20))!!.size)
        // A record announcing more than 64 values ends the packet.
        assertEquals(0, parsePacket(0, byteArrayOf(3) + record(0, IntArray(65)))!!.size)
    }

    @Test
    fun rulerBucketIsTheLargestSpanStrictlyBelowTheRange() {
        assertEquals(TimeAt.ns_100, timeRangeAt(0, 150))
        // A range of exactly 100 falls to the bucket below it, ns_10.
        assertEquals(TimeAt.ns_10, timeRangeAt(0, 100))
        assertEquals(TimeAt.s_1, timeRangeAt(0, 1_500_000))
        assertEquals(TimeAt.m_10, timeRangeAt(0, 30 * 60_000_000L))
        // An end before the start gives the smallest bucket.
        assertEquals(TimeAt.ns_1, timeRangeAt(10, 0))
        // label(n) gives n times the bucket's span, so 3 of s_1 reads 3s.
        assertEquals("-3s", "-${timeRangeAt(0, 1_500_000).label(3)}")
        assertEquals("15hours", TimeAt.h_5.label(3))
    }

    @Test
    fun macOsIsToldFromItsName() {
        val name = System.getProperty("os.name")
        // The real os.name is restored, so later tests see it.
        try {
            System.setProperty("os.name", "Mac OS X")
            assertEquals(OS.macos, systemOS())
        } finally {
            System.setProperty("os.name", name)
        }
    }

    /**
     * Correlates the signal with a cosine and a sine at hz; 2 * |sum| / N is the amplitude when
     * the signal spans whole cycles, as 3 s at 5 and 50 Hz does.
     */
    private fun amplitude(signal: DoubleArray, hz: Double, rate: Double): Double {
        var re = 0.0
        var im = 0.0
        signal.forEachIndexed { i, v ->
            re += v * cos(2 * PI * hz * i / rate)
            im += v * sin(2 * PI * hz * i / rate)
        }
        return 2 * Math.hypot(re, im) / signal.size
    }

    @Test
    fun bandStopRemovesTheHumAndKeepsTheSignal() {
        val rate = 1000.0
        val signal = DoubleArray(4000) { 50 * sin(2 * PI * 5 * it / rate) + 30 * sin(2 * PI * 50 * it / rate) }
        // The first 1000 samples are dropped so the filter's start-up does not count.
        val filtered = FFT().filter(signal, rate, Pair(48.0, 52.0)).copyOfRange(1000, 4000)
        assertTrue(amplitude(filtered, 50.0, rate) < 1.0)
        // Chebyshev's 1 dB pass-band ripple may take up to about 11 % off the kept signal.
        assertTrue(abs(amplitude(filtered, 5.0, rate) - 50) < 7)
    }
}
