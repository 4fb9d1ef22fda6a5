/*
 * Shared helpers: one Gson instance used for the config JSON, a picker that maps a time range to a
 * TimeAt span, and host OS detection.
 */
package core

import com.google.gson.Gson

val gson = Gson()

/**
 * Returns the largest span strictly shorter than end - start, both in microseconds. A 90-second
 * range (90,000,000) passes the 60,000,000 test and gives m_1, while exactly 60,000,000 fails it
 * and gives s_10. Ranges of 1 or less, including negative ones when end precedes start, fall to
 * ns_1.
 */
fun timeRangeAt(start: Long, end: Long): TimeAt {
    val offset = end - start
    return when {
        offset > 8 * 24 * 60 * 60_000_000L -> TimeAt.d_8
        offset > 4 * 24 * 60 * 60_000_000L -> TimeAt.d_4
        offset > 2 * 24 * 60 * 60_000_000L -> TimeAt.d_2
        offset > 24 * 60 * 60_000_000L -> TimeAt.d_1

        offset > 10 * 60 * 60_000_000L -> TimeAt.h_10
        offset > 5 * 60 * 60_000_000L -> TimeAt.h_5
        offset > 2 * 60 * 60_000_000L -> TimeAt.h_2
        offset > 60 * 60_000_000L -> TimeAt.h_1

        offset > 10 * 60_000_000L -> TimeAt.m_10
        offset > 60_000_000 -> TimeAt.m_1

        offset > 10_000_000 -> TimeAt.s_10
        offset > 1_000_000 -> TimeAt.s_1

        offset > 100_000 -> TimeAt.ms_100
        offset > 10_000 -> TimeAt.ms_10
        offset > 1_000 -> TimeAt.ms_1

        offset > 100L -> TimeAt.ns_100
        offset > 10L -> TimeAt.ns_10
        offset > 1L -> TimeAt.ns_1
        else -> TimeAt.ns_1
    }
}

fun systemOS(): OS {
    // The "darwin" test must stay before "win", because "darwin" contains "win". macOS names
    // itself "Mac OS X". Any name not matched is treated as linux.
    val osName = System.getProperty("os.name")
    return when {
        osName.contains("darwin", ignoreCase = true) || osName.startsWith("mac", ignoreCase = true) -> OS.macos
        osName.contains("win", ignoreCase = true) -> OS.windows
        else -> OS.linux
    }
}
