package io.renreto.common.core.file.edf

interface Exporter {
    // the dataList MUST contain both time value and data value
    fun append(dataList: List<Pair<Long, IntArray>>): Boolean
    // parameters are the startDateTime and endDateTime of this file
    fun close(startAt: Long, endAt: Long, annotations: List<Pair<Long, String>>): Boolean
}
