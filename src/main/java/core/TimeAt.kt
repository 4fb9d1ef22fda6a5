/*
 * Fixed time spans, each storing its length in microseconds, with labels for display. timeRangeAt
 * in Utils picks one of them for a measured range.
 */
package core

/**
 * us is the span in microseconds: ms_1 holds 1,000 and its label reads 1ms.
 */
enum class TimeAt(private val us: Long) {
    ns_1(1), ns_10(10), ns_100(100),
    ms_1(1_000), ms_10(10_000), ms_100(100_000),
    s_1(1_000_000), s_10(10_000_000),
    m_1(60_000_000), m_10(10 * 60_000_000L),
    /**
     * From h_1 the microsecond counts exceed Int range (h_1 is 3,600,000,000), which is why these
     * products are Long.
     */
    h_1(60 * 60_000_000L), h_2(2 * 60 * 60_000_000L), h_5(5 * 60 * 60_000_000L), h_10(10 * 60 * 60_000_000L),
    d_1(24 * 60 * 60_000_000L), d_2(2 * 24 * 60 * 60_000_000L), d_4(4 * 24 * 60 * 60_000_000L), d_8(8 * 24 * 60 * 60_000_000L);

    fun time(): Long {
        return this.us
    }

    /**
     * Gives fixed text per span. The when is exhaustive, so a new constant needs a label here and
     * in label(scale).
     */
    fun label(): String {
        return when (this) {
            ns_1 -> "1us"
            ns_10 -> "10us"
            ns_100 -> "100us"
            ms_1 -> "1ms"
            ms_10 -> "10ms"
            ms_100 -> "100ms"
            s_1 -> "1s"
            s_10 -> "10s"
            m_1 -> "1min"
            m_10 -> "10min"
            h_1 -> "1hour"
            h_2 -> "2hours"
            h_5 -> "5hours"
            h_10 -> "10hours"
            d_1 -> "1day"
            d_2 -> "2days"
            d_4 -> "4days"
            d_8 -> "8days"
        }
    }

    /**
     * Multiplies the span's count by scale and keeps the unit, e.g. h_2.label(3) gives 6hours and
     * ms_10.label(5) gives 50ms.
     */
    fun label(scale: Int) : String {
        return when (this) {
            ns_1 -> "${scale}us"
            ns_10 -> "${10 * scale}us"
            ns_100 -> "${100 * scale}us"
            ms_1 -> "${scale}ms"
            ms_10 -> "${10 * scale}ms"
            ms_100 -> "${100 * scale}ms"
            s_1 -> "${scale}s"
            s_10 -> "${10 * scale}s"
            m_1 -> "${scale}min"
            m_10 -> "${10 * scale}min"
            h_1 -> "${scale}hour"
            h_2 -> "${2 * scale}hours"
            h_5 -> "${5 * scale}hours"
            h_10 -> "${10 * scale}hours"
            d_1 -> "${scale}day"
            d_2 -> "${2 * scale}days"
            d_4 -> "${4 * scale}days"
            d_8 -> "${8 * scale}days"
        }
    }
}
