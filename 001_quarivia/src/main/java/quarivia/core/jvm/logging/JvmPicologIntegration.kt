/*
 * Adapts the logging layer to the JVM, printing console text to standard output and naming
 * contexts after the current thread.
 */
package quarivia.core.jvm.logging

import quarivia.core.logging.PicologIntegration
import quarivia.core.logging.PicologLogger

class JvmPicologIntegration : PicologIntegration {
    override fun consolePrintln(msg: String) {
        println(msg)
    }

    override fun createLogger(loggerName: String): PicologLogger {
        // Every logger shares the lazily created singleton processor.
        return PicologLogger(
            loggerName,
            JvmLogEventProcessor.instance
        )
    }

    override fun getContextName(): String {
        return Thread.currentThread().name
    }
}
