package io.renreto.common.core.file.edf

import java.io.File
import java.io.PrintWriter

/**
 * Writes to a timestamped .edftmp file under path. If opening fails, the writer stays null and
 * every later call writes nothing and returns false.
 */
class CSV(path: String, val sampleFrequency: Int, private val channelNumber: Int): Exporter {
    private val tempFileName = "$path${File.separator}CBCI-${System.currentTimeMillis()}.edftmp"
    private var csvWriter: PrintWriter? = null

    init {
        try {
            val file =  File(tempFileName)
            if (!file.exists()) {
                file.createNewFile()
            }

            val writer = file.outputStream().bufferedWriter()

            csvWriter = PrintWriter(writer).apply {
                // With three channels the header is "time,channel-1,channel-2,channel-3".
                val header = "time,${(1..channelNumber).joinToString(",") { "channel-$it" }}"
                println(header)
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
            csvWriter = null
        }
    }

    override fun append(dataList: List<Pair<Long, IntArray>>): Boolean {
        csvWriter?.let { writer ->
            try {
                // At rates up to 1000 Hz, timestamps are divided by 1000 with integer division, so
                // 1_234_567 becomes 1234.
                val dividedBy1000 = sampleFrequency <= 1000
                dataList.forEach { (timestamp, data) ->
                    val time = if (dividedBy1000) timestamp / 1000 else timestamp
                    // Each sample becomes (raw - 7560) * 0.195 with three decimals. For
                    // example, 8560 becomes 195.000 and 7560 becomes 0.000.
                    val dataValue = data.map { raw ->
                        String.format("%.3f", (raw - 7560) * 0.195)
                    }.joinToString(",")
                    writer.println("$time,$dataValue")
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
                return false
            }
        }

        // Rows are flushed on every append, so data already written survives a crash before close.
        // PrintWriter keeps its write errors to itself: checkError() flushes and tells of them.
        return try {
            csvWriter?.checkError() == false
        } catch (ex: Exception) {
            ex.printStackTrace()

            false
        }
    }

    /**
     * The start time, end time and annotations are ignored. This only closes the writer (false when
     * none was open), and the temp file keeps its name.
     */
    override fun close(startAt: Long, endAt: Long, annotations: List<Pair<Long, String>>): Boolean {
        return try {
            csvWriter?.close()
            csvWriter != null
        } catch (ex: Exception) {
            ex.printStackTrace()
            false
        }
    }
}
