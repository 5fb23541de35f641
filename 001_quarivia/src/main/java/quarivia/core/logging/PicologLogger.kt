/*
 * Logger that stamps each message with its level, the current UTC time and the context name, then
 * hands it to a single processor without filtering by level.
 */
package quarivia.core.logging

import quarivia.core.util.nowUtc
import quarivia.getPicologIntegration

/**
 * Logger that passes each message with its [LogLevel] to the [processor]
 */
class PicologLogger(val loggerName: String, private val processor: LogProcessor) {

    companion object {
        /**
         * Creation goes through the platform integration, and a null name becomes an empty logger
         * name.
         */
        fun create(name: String?): PicologLogger = getPicologIntegration().createLogger(name ?: "")
    }

    fun trace(message: String, exception: Throwable? = null) = log(LogLevel.TRACE, message, exception)

    fun debug(message: String, exception: Throwable? = null) = log(LogLevel.DEBUG, message, exception)

    fun info(message: String, exception: Throwable? = null) = log(LogLevel.INFO, message, exception)

    fun warn(message: String, exception: Throwable? = null) = log(LogLevel.WARN, message, exception)

    fun error(message: String, exception: Throwable? = null) = log(LogLevel.ERROR, message, exception)

    private fun log(level: LogLevel, message: String, exception: Throwable?) {
        // The timestamp and context name are taken at call time, on the calling thread.
        processor.handle(exception, level, loggerName, message, nowUtc(), getPicologIntegration().getContextName())
    }
}
