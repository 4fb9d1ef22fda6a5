/*
 * Converts between device byte layouts and app values. parsePacket decodes a sampling notification
 * into timestamped groups of 16-bit samples. encodeStimulationPayload serializes stimulation
 * parameters into big-endian bytes that start with a request id. That id comes from a file-level
 * counter shared by every encode call.
 */
package io.renreto.common.core.service

import io.renreto.common.ui.main.AppConfig

/**
 * Incremented once per payload; only its low 16 bits are written, so ids repeat after 65536 calls.
 */
private var stimRequestId = 0

/**
 * After the 0x03 type byte, records repeat: a 4-byte big-endian delta, a 1-byte count, then count
 * 16-bit big-endian values. Each record's time is startAt plus delta × deltaMs × 1000, so with
 * deltaMs 4 a delta of 10 adds 40000. The third element is an all-zero array of the same length.
 */
fun parsePacket(startAt: Long, data: ByteArray): List<Triple<ULong, IntArray, IntArray /* to be discarded */>>? {
    if (data.isEmpty() || data[0].toInt() != 0x03) /* 0x03 => Sampling Data */ {
        // Returns null only for empty input or another type byte; truncated records instead end
        // the loop and return the records decoded so far.
        return null
    }
    // Integer division: a rate of 250 gives 4, 300 gives 3, any rate above 1000 gives 0, and a
    // rate of 0 throws.
    val deltaMs = 1000 / AppConfig.sampleRating
    val arr = ArrayList<Triple<ULong, IntArray, IntArray>>()
    var i = 1
    while (i < data.count()) {
        if (data.count() - i < 5) {
            break
        }
        // Bytes are read as unsigned so that values above 0x7F are not sign-extended into the
        // higher bits.
        val delta = (
            (data[i++].toUByte().toUInt() shl 24) or
            (data[i++].toUByte().toUInt() shl 16) or
            (data[i++].toUByte().toUInt() shl 8) or
            data[i++].toUByte().toUInt()
                )   // uint4
        val size = data[i++].toUByte().toUInt()   // uint1
        // A count above 64 ends parsing, dropping this record and any after it.
        if (size > 64u) {
            // 每个包里面数据量不得超过 64
            break
        }
        if (data.count() - i < size.toInt() * 2) {
            break
        }
        val values: IntArray = IntArray(size.toInt()) {
            ((data[i++].toUByte().toInt() shl 8) or data[i++].toUByte().toInt())
        }
        val discarded: IntArray = IntArray(size.toInt())
        arr.add(Triple(startAt.toULong() + delta.toULong() * (deltaMs * 1000).toULong(), values, discarded))
    }
    return arr
}

/**
 * Layout: 2-byte id, waveform code (1 constant, 2 square, 3 sine), 4-byte current, 4-byte time.
 * Sine then adds frequency/1000 and phase, each as 16 bits. Square adds an alternate flag byte and
 * two 16-bit intervals. Other params types return an empty array but still use up an id.
 */
fun encodeStimulationPayload(stim: Stimulation): ByteArray {
    val id = stimRequestId++
    return when (stim.params) {
        is StimulationConstantParams -> byteArrayOf(
            (id shr 8).toByte(), id.toByte(),
            1,
            (stim.params.current shr 24).toByte(), (stim.params.current shr 16).toByte(), (stim.params.current shr 8).toByte(), stim.params.current.toByte(),
            (stim.params.time shr 24).toByte(), (stim.params.time shr 16).toByte(), (stim.params.time shr 8).toByte(), stim.params.time.toByte()
        )
        is StimulationSinParams -> byteArrayOf(
            (id shr 8).toByte(), id.toByte(),
            3,
            (stim.params.current shr 24).toByte(), (stim.params.current shr 16).toByte(), (stim.params.current shr 8).toByte(), stim.params.current.toByte(),
            (stim.params.time shr 24).toByte(), (stim.params.time shr 16).toByte(), (stim.params.time shr 8).toByte(), stim.params.time.toByte(),
            ((stim.params.frequency / 1000).toInt() shr 8).toByte(), (stim.params.frequency / 1000).toInt().toByte(),
            (stim.params.phase shr 8).toByte(), (stim.params.phase).toByte()
        )
        is StimulationSquareParams -> byteArrayOf(
            (id shr 8).toByte(), id.toByte(),
            2,
            (stim.params.current shr 24).toByte(), (stim.params.current shr 16).toByte(), (stim.params.current shr 8).toByte(), stim.params.current.toByte(),
            (stim.params.time shr 24).toByte(), (stim.params.time shr 16).toByte(), (stim.params.time shr 8).toByte(), stim.params.time.toByte(),
            (if (stim.params.alternate) 1 else 0).toByte(), (stim.params.intervalA shr 8).toByte(), stim.params.intervalA.toByte(), (stim.params.intervalB shr 8).toByte(), stim.params.intervalB.toByte()
        )
        else -> byteArrayOf()
    }
}
