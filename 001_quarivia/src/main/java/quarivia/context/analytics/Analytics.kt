package quarivia.context.analytics

import org.slf4j.LoggerFactory

/**
 * Collects analytics data.
 *
 * You can disable this feature by setting the environment variable `QUARIVIA_ANALYTICS` to `false`.
 */
object Analytics {

    private val log = LoggerFactory.getLogger(this::class.java)

    /**
     * Running inside a JUnit test?
     */
    private val isUnitTest = Thread.currentThread().stackTrace.any {
        it.className.startsWith("org.junit.")
    }

    /**
     * Analytics are enabled?
     */
    var enabled = !isUnitTest && System.getenv("QUARIVIA_ANALYTICS") != "false"

    /**
     * Collector instance
     */
    var collector = AnalyticsCollector()

    /**
     * Records the start of a synchronization.
     */
    fun syncStart() {
        if (enabled) {
            try {
                collector.syncStart()
            } catch (e: Exception) {
                log.debug("Failed to process analytics", e)
            }
        }
    }

    /**
     * Records a download.
     *
     * @param contentSize Content size
     * @param directoryDepth Number of directory levels
     */
    fun download(contentSize: Long, directoryDepth: Int) {
        if (enabled) {
            try {
                collector.download(contentSize, directoryDepth)
            } catch (e: Exception) {
                log.debug("Failed to process analytics", e)
            }
        }
    }

    /**
     * Records an upload.
     *
     * @param contentSize Content size
     * @param directoryDepth Number of directory levels
     */
    fun upload(contentSize: Long, directoryDepth: Int) {
        if (enabled) {
            try {
                collector.upload(contentSize, directoryDepth)
            } catch (e: Exception) {
                log.debug("Failed to process analytics", e)
            }
        }
    }

    /**
     * Records an exception.
     */
    fun exception(exception: Throwable) {
        if (enabled) {
            try {
                collector.exception(exception)
            } catch (e: Exception) {
                log.debug("Failed to process analytics", e)
            }
        }
    }
}
