// Stand-in for EDFlib's Java writer (io.javaedf.EDFWriter, not served by the registries here): a
// small EDF+ (continuous) writer with the members that EDF.kt calls. Data records last one second;
// a last "EDF Annotations" signal holds each record's time-keeping annotation and, at close, the
// annotations written before it. Onsets and durations are in units of 100 microseconds.
package io.javaedf

import java.io.IOException
import java.io.RandomAccessFile

/**
 * fileType is ignored, so the file is always 16-bit EDF+C; EDFlib can also write BDF+.
 */
class EDFWriter(path: String, @Suppress("UNUSED_PARAMETER") fileType: Int, private val signalCount: Int) {

    private val file = RandomAccessFile(path, "rw").apply { setLength(0) }
    private val sampleFrequency = IntArray(signalCount)
    private val label = Array(signalCount) { "" }
    private val dimension = Array(signalCount) { "" }
    private val physicalMaximum = DoubleArray(signalCount)
    private val physicalMinimum = DoubleArray(signalCount)
    private val digitalMaximum = IntArray(signalCount)
    private val digitalMinimum = IntArray(signalCount)
    private var start = IntArray(7)
    private val annotations = ArrayList<Triple<Long, Int, String>>()
    private var records = 0
    private var headerWritten = false

    /**
     * These setters never check; EDFlib rejects bad values and changes after data records are
     * written.
     */
    fun setSampleFrequency(signal: Int, frequency: Int) { sampleFrequency[signal] = frequency }
    fun setSignalLabel(signal: Int, text: String) { label[signal] = text }
    fun setPhysicalMaximum(signal: Int, value: Double) { physicalMaximum[signal] = value }
    fun setPhysicalMinimum(signal: Int, value: Double) { physicalMinimum[signal] = value }
    fun setDigitalMaximum(signal: Int, value: Int) { digitalMaximum[signal] = value }
    fun setDigitalMinimum(signal: Int, value: Int) { digitalMinimum[signal] = value }
    fun setPhysicalDimension(signal: Int, text: String) { dimension[signal] = text }

    fun setStartDateTime(year: Int, month: Int, day: Int, hour: Int, minute: Int, second: Int, millisecond: Int) {
        start = intArrayOf(year, month, day, hour, minute, second, millisecond)
    }

    private val dataBytes get() = sampleFrequency.sum() * 2
    private val recordBytes get() = dataBytes + ANNOTATION_SAMPLES * 2
    private val headerBytes get() = 256 * (signalCount + 2)

    /**
     * Writes one data record: [samples] holds each signal's samples of one second, signal after
     * signal. Returns 0 on success, -1 for a wrong length or a failed write.
     */
    fun blockWriteDigitalSamples(samples: IntArray): Int {
        if (samples.size != sampleFrequency.sum()) return -1
        return try {
            if (!headerWritten) writeHeader(-1)
            val record = ByteArray(recordBytes)
            // Values outside 16 bits wrap here; EDFlib clamps them to the digital minimum and
            // maximum.
            samples.forEachIndexed { i, v -> putShort(record, i * 2, v) }
            tal(records.toLong() * 10_000, null, "").copyInto(record, dataBytes)
            file.seek(headerBytes + records.toLong() * recordBytes)
            file.write(record)
            records++
            0
        } catch (ex: IOException) {
            -1
        }
    }

    fun writeAnnotation(onset: Long, duration: Int, text: String): Int {
        annotations.add(Triple(onset, duration, text))
        return 0
    }

    /**
     * Places the annotations in the records of their second (or the next one with room), fixes the
     * record count in the header and closes the file. Returns 0 on success, -1 when an annotation
     * finds no room or the file fails.
     */
    fun close(): Int {
        var result = 0
        try {
            writeHeader(records)
            val used = IntArray(records) { tal(it.toLong() * 10_000, null, "").size }
            annotations.sortedBy { it.first }.forEach { (onset, duration, text) ->
                val bytes = tal(onset, if (duration >= 0) duration else null, text)
                var r = (onset / 10_000).toInt().coerceIn(0, maxOf(records - 1, 0))
                while (r < records && used[r] + bytes.size > ANNOTATION_SAMPLES * 2) r++
                if (r >= records) {
                    result = -1
                    return@forEach
                }
                file.seek(headerBytes + r.toLong() * recordBytes + dataBytes + used[r])
                file.write(bytes)
                used[r] += bytes.size
            }
            file.close()
        } catch (ex: IOException) {
            return -1
        }
        return result
    }

    private fun writeHeader(recordCount: Int) {
        val (year, month, day, hour, minute) = start
        val second = start[5]
        val months = arrayOf("JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL", "AUG", "SEP", "OCT", "NOV", "DEC")
        val h = StringBuilder()
        h.field("0", 8).field("X X X X", 80)
            .field("Startdate %02d-%s-%04d X X X".format(day, months[(month - 1).coerceIn(0, 11)], year), 80)
            .field("%02d.%02d.%02d".format(day, month, year % 100), 8)
            .field("%02d.%02d.%02d".format(hour, minute, second), 8)
            .field(headerBytes.toString(), 8).field("EDF+C", 44).field(recordCount.toString(), 8)
            .field("1", 8).field((signalCount + 1).toString(), 4)
        val all = signalCount + 1
        val annotation = signalCount
        fun each(width: Int, value: (Int) -> String) = repeat(all) { h.field(value(it), width) }
        each(16) { if (it == annotation) "EDF Annotations" else label[it] }
        each(80) { "" }
        each(8) { if (it == annotation) "" else dimension[it] }
        each(8) { if (it == annotation) "-1" else number(physicalMinimum[it]) }
        each(8) { if (it == annotation) "1" else number(physicalMaximum[it]) }
        each(8) { if (it == annotation) "-32768" else digitalMinimum[it].toString() }
        each(8) { if (it == annotation) "32767" else digitalMaximum[it].toString() }
        each(80) { "" }
        each(8) { if (it == annotation) ANNOTATION_SAMPLES.toString() else sampleFrequency[it].toString() }
        each(32) { "" }
        file.seek(0)
        file.write(h.toString().toByteArray(Charsets.US_ASCII))
        headerWritten = true
    }

    private fun StringBuilder.field(value: String, width: Int): StringBuilder =
        append(value.take(width).padEnd(width, ' '))

    private fun number(value: Double): String =
        if (value == Math.floor(value)) value.toLong().toString() else value.toString().take(8)

    private fun putShort(buffer: ByteArray, at: Int, value: Int) {
        buffer[at] = value.toByte()
        buffer[at + 1] = (value shr 8).toByte()
    }

    /** A time-stamped annotation list; an empty text with a record's onset is its time-keeping annotation. */
    private fun tal(onset: Long, duration: Int?, text: String): ByteArray {
        val d = if (duration != null) "\u0015" + seconds(duration.toLong()).drop(1) else ""
        return "${seconds(onset)}$d\u0014$text\u0014\u0000".toByteArray(Charsets.UTF_8)
    }

    private fun seconds(units: Long): String {
        val sign = if (units < 0) "-" else "+"
        val u = Math.abs(units)
        return if (u % 10_000 == 0L) "$sign${u / 10_000}" else "%s%d.%04d".format(sign, u / 10_000, u % 10_000)
    }

    companion object {
        private const val ANNOTATION_SAMPLES = 64
    }
}
