package quarivia.core.jvm.logging.output

import kotlinx.datetime.Instant
import quarivia.core.logging.LogLevel
import quarivia.core.logging.LogProcessor

/**
 * Simplified console output for the CLI: only the rendered message of INFO and above, without date, level, thread
 * and logger; the log file keeps the rest
 */
class CliConsoleLogEventProcessor : LogProcessor {
    override fun handle(
        exception: Throwable?,
        level: LogLevel,
        loggerName: String,
        renderedMessage: String,
        timestamp: Instant,
        thread: String
    ) {
        if (level.isGreaterOrEqualThan(LogLevel.INFO)) println(renderedMessage)
    }
}
