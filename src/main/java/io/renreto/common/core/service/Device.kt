/*
 * Declares the operations a device supports: connecting, reading and writing registers, a task
 * that passes each data batch with a delta to a callback, stimulation, heart rate, and loading or
 * updating its Config. Most calls suspend and return a Boolean result.
 */
package io.renreto.common.core.service

interface Device {
    val deviceInfo: DeviceItem
    suspend fun connect(): Boolean
    suspend fun disconnect(): Boolean
    fun readRegister(addresses: Array<Long>): Long
    fun writeRegister(data: Array<Pair<Long, Long>>)
    suspend fun isConnected(): Boolean
    suspend fun startTask(timestamp: Long, callback: (delta: Long, data: IntArray) -> Unit): Boolean
    suspend fun stopTask(): Boolean
    suspend fun startStimulation(stim: Stimulation): Boolean
    suspend fun stopStimulation(): Boolean
    suspend fun sendHeartRate(us: Long): Boolean
    val config: Config?
    suspend fun loadConfig(): Config
    suspend fun updateConfig(config: Config): Boolean
}
