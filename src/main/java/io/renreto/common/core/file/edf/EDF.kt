/*
 * Streams multichannel integer samples into an EDF file through a writer library, then annotates
 * and renames the file on close. Each append splits the rows into per-channel queues and writes
 * only whole records of sampleFrequency samples per channel. Leftover samples wait in the queues
 * for the next append. Close adds start, user and end annotations, closes the writer and renames
 * the temporary .edftmp file to a name built from the start and end times. The constructor
 * rethrows setup failures, so append and close only run on a writer that opened.
 */
package io.renreto.common.core.file.edf

import io.javaedf.EDFWriter
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.concurrent.LinkedBlockingDeque

class EDF(
    path: String,
    private val sampleFrequency: Int,
    private val channelNumber: Int
): Exporter {

    private val dateFormatter = DateTimeFormatter
        .ofPattern("yyyy-MM-dd")
        .withZone(ZoneId.systemDefault())

    private val timeFormatter = DateTimeFormatter
        .ofPattern("HH_mm_ss")
        .withZone(ZoneId.systemDefault())

    /**
     * The temp name is fixed at construction from the wall clock in milliseconds.
     */
    private val tempFileName = "$path${File.separator}CBCI-${System.currentTimeMillis()}.edftmp"
    /**
     * Holds one queue per channel, added in init in channel order.
     */
    private val bufferList = ArrayList<LinkedBlockingDeque<Int>>(channelNumber)

    private lateinit var file: EDFWriter

    init {
        try {
            file = EDFWriter(
                tempFileName,
                0,
                channelNumber
            )

            repeat(channelNumber) { index ->
                bufferList.add(LinkedBlockingDeque())
                file.apply {
                    setSampleFrequency(index, sampleFrequency)
                    setSignalLabel(index, "Channel_${index + 1}")
                    // In EDF the mapping is linear: digital 0 stands for -165 uV and 16384 for
                    // +165 uV, so 8192 is 0 uV.
                    setPhysicalMaximum(index, 165.0)
                    setPhysicalMinimum(index, -165.0)
                    setDigitalMaximum(index, 16384)
                    setDigitalMinimum(index, 0)
                    setPhysicalDimension(index, "uV")
                }
            }

            // The header start time comes from the local clock at construction, to the
            // millisecond, not from the startAt passed to close.
            LocalDateTime.now().let {
                file.setStartDateTime(
                    it.year,
                    it.monthValue,
                    it.dayOfMonth,
                    it.hour,
                    it.minute,
                    it.second,
                    it.nano / 1_000_000
                )
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
            throw ex
        }
    }

    /**
     * Synchronized so that concurrent appends cannot interleave their pushes and polls on the
     * shared queues.
     */
    @Synchronized override fun append(dataPairList: List<Pair<Long, IntArray>>): Boolean {
        val dataList = dataPairList.map { it.second }

        // Only the first row's width is checked against channelNumber.
        if (dataList.isEmpty() || dataList[0].size != channelNumber) return false

        try {
            val dataSize = dataList.size

            (0 until channelNumber).forEach { channel ->
                (0 until dataSize).forEach { sampleIndex ->
                    bufferList[channel].offer(dataList[sampleIndex][channel])
                }
            }

            // cache留存
            var remaining = bufferList[0].size

            // Example: with sampleFrequency 250 and 600 queued samples, two records are written
            // and 100 samples stay queued.
            while (remaining >= sampleFrequency) {
                remaining -= sampleFrequency
                // Records are channel-major: each channel's block of sampleFrequency samples
                // follows the previous channel's block.
                val finalData = IntArray(channelNumber * sampleFrequency)
                repeat(channelNumber) { channel ->
                    bufferList[channel].let { cache ->
                        repeat(sampleFrequency) { index ->
                            finalData[channel * sampleFrequency + index] = cache.poll()
                        }
                    }
                }

                if (file.blockWriteDigitalSamples(finalData) != 0) {
                    return false
                }
            }
            return true
        } catch (ex: IOException) {
            ex.printStackTrace()
            return false
        }
    }

    /**
     * Closes the file with no user annotations.
     */
    fun close(startAt: Long, endAt: Long): Boolean {
        return close(startAt, endAt, emptyList())
    }

    override fun close(startAt: Long, endAt: Long, annotations: List<Pair<Long, String>>): Boolean {
        return try {
            val duration = endAt - startAt
            file.writeAnnotation(0, -1, "Recording starts")

            // The onset is the offset from startAt divided by 100; with microsecond times, an
            // event 2,500,000 after start gives 25,000.
            annotations.forEach { (timestamp, text) ->
                file.writeAnnotation((timestamp - startAt) / 100, -1, text)
            }

            file.writeAnnotation(duration / 100, -1, "Recording ends")

            // The result reflects only the writer's close; whether the rename succeeds is not
            // checked.
            val result = file.close() == 0

            val tempFile = File(tempFileName)
            if (tempFile.exists()) {
                // rename to what we expect
                val filename = filename(startAt, endAt)
                moveFile(tempFileName, "${tempFile.parent}${File.separator}$filename")
            }

            result
        } catch (ex: Exception) {
            ex.printStackTrace()
            return false
        }
    }

    private fun moveFile(origin: String, target: String): Boolean {
        return File(origin).renameTo(File(target))
    }

    private fun copyFile(origin: String, target: String) {
        val inChannel = FileInputStream(File(origin))
        val outChannel = FileOutputStream(File(target))

        try {
            val buffer = ByteArray(8096)
            var count: Int

            while (true) {
                count = inChannel.read(buffer)

                if (count > 0) {
                    outChannel.write(buffer, 0, count)
                } else {
                    break
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        } finally {
            inChannel.close()
            outChannel.close()
        }
    }

    /**
     * Times are taken as microseconds: dividing by 1000 gives the milliseconds Date expects, and
     * dividing by 1,000,000 gives seconds. A span of 90,000,000 therefore shows as "(90s)" in the
     * name BCI-yyyy-MM-dd[HH_mm_ss-HH_mm_ss](90s).edf.
     */
    private fun filename(startAt: Long, endAt: Long): String {
        val startTime = Date(startAt/1000).toInstant()
        val endTime = Date(endAt/1000).toInstant()
        val duration = (endAt - startAt)/1_000_000L

        return "BCI-${dateFormatter.format(startTime)}[${timeFormatter.format(startTime)}-${timeFormatter.format(endTime)}](${duration}s).edf"
    }
}
