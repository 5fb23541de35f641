package quarivia.core.jvm.logging.output

import kotlinx.datetime.Instant
import quarivia.core.logging.LogLevel
import quarivia.core.logging.LogProcessor

/**
 * Simplified console output for the CLI: only the rendered message, without date, level, thread and logger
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
        println(renderedMessage)
    }
}
