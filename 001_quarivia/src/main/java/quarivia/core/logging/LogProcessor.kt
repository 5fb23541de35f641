package quarivia.core.logging

import kotlinx.datetime.Instant

/**
 * Receives every log message of a [PicologLogger]
 */
interface LogProcessor {
    fun handle(
        exception: Throwable?,
        level: LogLevel,
        loggerName: String,
        renderedMessage: String,
        timestamp: Instant,
        thread: String
    )
}
