package quarivia.core.logging

/**
 * The platform's part of the logging: console output, loggers and the name of the current thread
 */
interface PicologIntegration {
    fun consolePrintln(msg: String)

    fun createLogger(loggerName: String): PicologLogger

    fun getContextName(): String
}
