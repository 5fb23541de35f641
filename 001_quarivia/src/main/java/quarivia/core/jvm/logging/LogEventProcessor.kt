/*
 * Lets a LogEventProcessor accept the generic handle call by wrapping its values in a LogEvent and
 * passing that event to log.
 */
package quarivia.core.jvm.logging

import kotlinx.datetime.Instant

import quarivia.core.logging.LogLevel
import quarivia.core.logging.LogProcessor

/**
 * A [LogProcessor] for JVM platforms that works on [LogEvent]s
 */
interface LogEventProcessor : LogProcessor {

    fun log(logEvent: LogEvent)

    override fun handle(
        exception: Throwable?,
        level: LogLevel,
        loggerName: String,
        renderedMessage: String,
        timestamp: Instant,
        thread: String
    ) {
        // The message arrives already rendered, so arguments stay empty and no formatting happens;
        // renderedMessage still appends the stack trace of any exception.
        log(
            LogEvent(
                date = timestamp,
                thread = thread,
                loggerName = loggerName,
                tag = null,
                level = level,
                exception = exception,
                message = renderedMessage,
                arguments = arrayOf()
            )
        )
    }
}
