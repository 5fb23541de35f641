/*
 * Serves fixed-size pages of history records from a cache that is filled lazily by calling
 * loadNext until the requested page is covered or loadNext returns null, while loadAllToList
 * collects the pages starting from zero.
 */
package quarivia.core.space.frontend.history

import kotlin.math.min
import quarivia.core.logging.PicologLogger
import quarivia.core.space.frontend.history.model.HistoryRecord

class HistoryPaginator(val pageSize: Int, private val loadNext: suspend () -> List<HistoryRecord<*>>?) {

    private val log = PicologLogger.create("quarivia.core.space.metadata.history.HistoryPaginator")
    private val history = mutableListOf<HistoryRecord<*>>()

    private var completelyLoaded = false

    suspend fun getRecords(page: Int): List<HistoryRecord<*>> {
        log.debug("Getting records for page $page")

        val startIndex = page * pageSize
        val endIndex = startIndex + pageSize

        while (true) {
            // The cache must extend past endIndex, not just reach it; for example, with pageSize
            // 10, page 1 returns only once the cache holds more than 20 records.
            if (completelyLoaded || endIndex < history.size) {
                return if (startIndex < history.size)
                    history.subList(startIndex, min(endIndex, history.size)).toList()
                else emptyList()
            }

            // a null result from loadNext means there is nothing more to load
            val newRecords = loadNext()
            if (newRecords != null)
                history.addAll(newRecords)
            else {
                log.debug("History loaded completely")
                completelyLoaded = true
            }
        }
    }

    suspend fun loadAllToList(): List<HistoryRecord<*>> {
        val history = mutableListOf<HistoryRecord<*>>()

        var page = 0
        while (true) {
            val records = getRecords(page++)
            history.addAll(records)
            // A short page ends the walk, and if the total is an exact multiple of pageSize, a
            // final empty page ends it.
            if (records.size != pageSize) return history.toList()
        }
    }
}
