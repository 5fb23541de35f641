/*
 * Holds one log record and builds its text on each read: renderedMessage fills the arguments in
 * through a shared formatter and appends the exception's stack trace, while time formats the
 * instant. create stamps a new event with the current clock time and thread name.
 */
package quarivia.core.jvm.logging

import java.io.ByteArrayOutputStream
import java.io.PrintStream

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

import quarivia.core.jvm.logging.formatting.MessageFormatter
import quarivia.core.logging.LogLevel
import quarivia.core.logging.formatting.TimestampFormatter

// Immutable:
data class LogEvent(
    val date: Instant,
    val thread: String,
    val loggerName: String,
    val tag: String?,
    val level: LogLevel,
    val exception: Throwable?,
    val message: String,
    val arguments: Array<Any?>
) {
    val renderedMessage: String
        get() {
            // With no arguments the formatter is skipped, so the message text stays exactly as
            // given.
            val formattedMessage = if (arguments.isEmpty()) message else messageFormatter.format(message, arguments)
            return if (exception != null) {
                val buffer = ByteArrayOutputStream()
                // use closes the stream, which flushes the stack trace into the buffer before the
                // buffer is turned into text.
                PrintStream(buffer).use { exception.printStackTrace(it) }
                "$formattedMessage: $buffer"
            } else {
                formattedMessage
            }
        }
    val time: String
        get() = timestampFormatter.convertInstantToString(date)

    companion object {
        // Call this on the thread that logs, because the event records that thread's name.
        fun create(
            loggerName: String,
            tag: String?,
            level: LogLevel,
            exception: Throwable?,
            message: String,
            arguments: Array<Any?>
        ): LogEvent {
            return LogEvent(
                date = Clock.System.now(),
                thread = Thread.currentThread().name,
                loggerName = loggerName,
                tag = tag, level = level,
                exception = exception,
                message = message,
                arguments = arguments
            )
        }

        // Reuse it for all LogEvents:
        private val messageFormatter = MessageFormatter()
        private val timestampFormatter = TimestampFormatter()
    }
}
