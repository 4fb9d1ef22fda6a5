package io.renreto.common.core.task

import java.util.UUID

var RECORDING_FILE_DIR = ""

/**
 * Each call returns a new random UUID in its string form.
 */
fun randomSecretString() = UUID.randomUUID().toString()

const val MAX_WINDOW_SIZE = 12000000

const val MAX_RECORD_INTERVAL_US = 1000000

const val FILE_BATCH_SIZE = 1000
