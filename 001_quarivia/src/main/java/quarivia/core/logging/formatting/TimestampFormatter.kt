package quarivia.core.logging.formatting

import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/**
 * Formats log timestamps in the system time zone as "yyyy-MM-dd HH:mm:ss.SSS"
 */
class TimestampFormatter {
    fun convertInstantToString(instant: Instant): String {
        val t = instant.toLocalDateTime(TimeZone.currentSystemDefault())
        return "%04d-%02d-%02d %02d:%02d:%02d.%03d".format(
            t.year, t.monthNumber, t.dayOfMonth, t.hour, t.minute, t.second, t.nanosecond / 1_000_000
        )
    }
}
