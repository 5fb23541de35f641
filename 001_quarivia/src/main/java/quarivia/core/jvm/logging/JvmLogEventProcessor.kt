package quarivia.core.jvm.logging

import java.nio.file.Files
import java.nio.file.Path

import quarivia.core.jvm.logging.output.CliConsoleLogEventProcessor
import quarivia.core.jvm.logging.output.FileLogProcessor
import quarivia.core.logging.LogLevel
import quarivia.core.logging.LogProcessor
import quarivia.core.logging.output.ConsoleLogProcessor

/**
 * Implementation that logs all relevant events to [console] and [file] (if configured)
 */
class JvmLogEventProcessor(logDir: Path? = null, simplifiedCliOutput: Boolean = false) : LogEventProcessor {
    private val console: LogProcessor = if (simplifiedCliOutput) CliConsoleLogEventProcessor() else ConsoleLogProcessor()
    private var file: FileLogProcessor? = null
    private val defaultMinLogLevel = LogLevel.WARN
    private val categoryLogLevelOverrides: List<Pair<String, LogLevel>>

    companion object {
        private var sharedInstance: JvmLogEventProcessor? = null
        // Lazily creates a default instance if none has been set
        var instance: JvmLogEventProcessor
            get() {
                if (sharedInstance == null) {
                    sharedInstance = JvmLogEventProcessor()
                }
                return sharedInstance!!
            }
            set(value) {
                sharedInstance = value
            }
    }

    init {
        if (logDir != null) {
            Files.createDirectories(logDir)
            val oldProcessor = file
            file = FileLogProcessor(logDir, "quarivia")
            oldProcessor?.close()
        }
        val logLevelConfig = listOf(
            "quarivia" to LogLevel.DEBUG
        )
        categoryLogLevelOverrides = logLevelConfig.sortedWith(
            LongestCategoryFirst<Pair<String, LogLevel>>()
        )
    }

    override fun log(logEvent: LogEvent) {
        if (isRelevantLogEvent(logEvent)) {
            console.handle(
                logEvent.exception,
                logEvent.level,
                logEvent.loggerName,
                logEvent.renderedMessage,
                logEvent.date,
                logEvent.thread
            )
            file?.log(logEvent)
        }
    }

    /**
     * Indicates whether to write the [logEvent]
     */
    private fun isRelevantLogEvent(logEvent: LogEvent): Boolean {
        // The filters defined for a category, such as "quarivia", also equally apply to "quarivia.something"
        // and all other child namespaces (even for grandchildren, etc.)
        val minLogLevel = categoryLogLevelOverrides.firstOrNull { logEvent.loggerName.startsWith(it.first) }?.second
            ?: defaultMinLogLevel
        return logEvent.level.isGreaterOrEqualThan(minLogLevel)
    }
}
