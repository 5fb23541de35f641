/*
 * Keeps running totals of upload and download sizes and directory depths in the database and turns
 * them into JSON analytics events. upload and download add to the totals in latestUsageSummary and
 * store them through updateUsageSummary. syncStart reports counts and per-transfer averages, waits
 * for the sink's Future, then resets the totals to zero. exception sends a stack trace, blocking
 * the same way. The totals are loaded once at construction, or start at zero without a database.
 */
package quarivia.context.analytics

import java.io.StringWriter
import java.util.concurrent.Future
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import quarivia.context.Database

class AnalyticsCollector(
    var clientId: String? = null,
    val db: Database? = null,
    val eventSink: (String) -> Future<*> = SendAnalyticsEvent(AnalyticsTransport),
) {

    // the event's type has a default value, so defaults are encoded too
    private val json = Json { encodeDefaults = true }

    /**
     * Only updateUsageSummary changes this afterwards, replacing it with the summary the store
     * transaction returns.
     */
    private var latestUsageSummary: UsageSummary = db?.transaction(statement = LoadUsageSummary) ?: UsageSummary()

    fun syncStart() {
        val latestSummary = latestUsageSummary

        val event = SyncStartEvent(
            clientId = clientId!!,
            downloadCount = latestSummary.downloadCount,
            downloadAvgBytes = if (latestSummary.downloadCount > 0) latestSummary.downloadBytes.toDouble() / latestSummary.downloadCount else null,
            downloadAvgDirectoryDepth = if (latestSummary.downloadCount > 0) latestSummary.downloadDirectoryDepth.toDouble() / latestSummary.downloadCount else null,
            uploadCount = latestSummary.uploadCount,
            uploadAvgBytes = if (latestSummary.uploadCount > 0) latestSummary.uploadBytes.toDouble() / latestSummary.uploadCount else null,
            uploadAvgDirectoryDepth = if (latestSummary.uploadCount > 0) latestSummary.uploadDirectoryDepth.toDouble() / latestSummary.uploadCount else null,
        ).let { json.encodeToString<SyncStartEvent>(it) }

        // Blocks until the sink's Future completes, so the totals are reset only if get() returns
        // and are kept if it throws.
        eventSink.invoke(event).get()
        updateUsageSummary(UsageSummary())
    }

    fun upload(contentSize: Long, directoryDepth: Int) {
        val latestSummary = latestUsageSummary
        // One upload of 2048 bytes at depth 3 adds 2048, 3 and 1 to the upload totals; this needs
        // a non-null db because updateUsageSummary dereferences it.
        latestSummary.copy(
            uploadBytes = latestSummary.uploadBytes + contentSize,
            uploadDirectoryDepth = latestSummary.uploadDirectoryDepth + directoryDepth,
            uploadCount = latestSummary.uploadCount + 1,
        ).let { updateUsageSummary(it) }
    }

    fun download(contentSize: Long, directoryDepth: Int) {
        val latestSummary = latestUsageSummary
        latestSummary.copy(
            downloadBytes = latestSummary.downloadBytes + contentSize,
            downloadDirectoryDepth = latestSummary.downloadDirectoryDepth + directoryDepth,
            downloadCount = latestSummary.downloadCount + 1,
        ).let { updateUsageSummary(it) }
    }

    fun exception(exception: Throwable) {
        // Writes one line per frame as class.method(file:line); a frame with no file name shows
        // null in that place.
        val stackTrace = StringWriter().use { out ->
            exception.stackTrace.forEach { el ->
                out.appendLine("at ${el.className}.${el.methodName}(${el.fileName}:${el.lineNumber})")
            }
            out.toString()
        }

        val event = ExceptionEvent(
            clientId = clientId,
            exceptionName = exception.javaClass.name,
            stackTrace = stackTrace,
        ).let { json.encodeToString<ExceptionEvent>(it) }

        eventSink.invoke(event).get()
    }

    private fun updateUsageSummary(usageSummary: UsageSummary) {
        // The returned summary becomes the new in-memory state.
        latestUsageSummary = db!!.transaction(statement = StoreUsageSummary(usageSummary))
    }

    @Serializable
    data class UsageSummary(
        val downloadBytes: Long = 0,
        val downloadDirectoryDepth: Int = 0,
        val downloadCount: Int = 0,
        val uploadBytes: Long = 0,
        val uploadDirectoryDepth: Int = 0,
        val uploadCount: Int = 0,
    )

    @Serializable
    data class SyncStartEvent(
        val clientId: String?,
        val downloadCount: Int = 0,
        val downloadAvgBytes: Double?,
        val downloadAvgDirectoryDepth: Double?,
        val uploadCount: Int = 0,
        val uploadAvgBytes: Double?,
        val uploadAvgDirectoryDepth: Double?,
    ) {
        /**
         * Because this is a body property with an initializer, every encoded event carries this
         * tag and callers cannot set it.
         */
        val type: String = "SYNC_START"
    }

    @Serializable
    data class ExceptionEvent(
        val clientId: String?,
        val exceptionName: String,
        val stackTrace: String,
    ) {
        val type: String = "EXCEPTION"
    }
}
