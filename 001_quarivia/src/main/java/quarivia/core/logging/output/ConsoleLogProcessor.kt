package quarivia.core.logging.output

import kotlinx.datetime.Instant
import quarivia.getPicologIntegration
import quarivia.core.logging.LogLevel
import quarivia.core.logging.LogProcessor
import quarivia.core.logging.formatting.TimestampFormatter

/**
 * Logging implementation that prints rendered messages to the console
 * through the platform's `consolePrintln`.
 */
class ConsoleLogProcessor
    : LogProcessor
{
    private val timestampFormatter = TimestampFormatter()

    override fun handle(
        exception: Throwable?,
        level: LogLevel,
        loggerName: String,
        renderedMessage: String,
        timestamp: Instant,
        thread: String)
    {
        getPicologIntegration().consolePrintln(renderMessage(level, loggerName, renderedMessage, timestamp, thread))
        exception?.let { getPicologIntegration().consolePrintln(it.stackTraceToString()) }
    }

    fun renderMessage(
        level: LogLevel,
        loggerName: String,
        renderedMessage: String,
        timestamp: Instant,
        thread: String): String
    {
        val date = timestampFormatter.convertInstantToString(timestamp)
        val shortLoggerName = shortLoggerName(loggerName)
        // A blank thread omits the bracket part, e.g. "<date> INFO [main] q.c.Foo - started"
        // versus "<date> INFO q.c.Foo - started".
        return "$date $level ${if (thread.isNotBlank()) "[$thread] " else ""}${shortLoggerName} - $renderedMessage"
    }

    // Abbreviates every package segment to its first letter, keeping the last segment whole.
    private fun shortLoggerName(name: String):String
    {
        // "quarivia.core.Foo" becomes "q.c.Foo"; a name without dots comes back unchanged.
        val parts = name.split(".")
        var shortName = ""
        for ((idx, part) in parts.withIndex())
        {
            if (idx != parts.size - 1)
            {
                // An empty segment, as in "a..Foo" or a leading dot, makes part[0] throw.
                shortName += part[0]
                shortName += "."
            } else
            {
                shortName += part
            }
        }

        return shortName
    }
}
