/*
 * Keeps one SyncEngine per connection id, creating it on first request, and relays each engine's
 * events to all registered observers, tagged with that connection's id. The relay reads the shared
 * observer list when an event fires, so observers added later still receive events.
 */
package quarivia.sync

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

import quarivia.context.Database
import quarivia.core.space.frontend.SpaceFrontendService
import quarivia.core.space.model.SpaceLimits
import quarivia.sync.syncconnection.SyncConnection

class SyncEngineManager(
    val db: Database,
    val spaceFrontendService: SpaceFrontendService
) {
    private val engines: ConcurrentHashMap<Int, SyncEngine> = ConcurrentHashMap()
    /**
     * Copy-on-write lets events iterate observers while others are added or removed.
     */
    private val observers: CopyOnWriteArrayList<(Int, SyncEngineEvent) -> Unit> = CopyOnWriteArrayList()

    fun addObserver(observer: (Int, SyncEngineEvent) -> Unit) = observers.add(observer)

    fun removeObserver(observer: (Int, SyncEngineEvent) -> Unit) = observers.remove(observer)

    fun getOrCreate(syncConnection: SyncConnection): SyncEngine =
        engines.getOrPut(syncConnection.id) { createSyncEngine(syncConnection) }

    private fun createSyncEngine(syncConnection: SyncConnection): SyncEngine {
        // Every engine gets the default limits, whatever the connection.
        val limits = SpaceLimits.default
        return SyncEngine(
            db,
            { event -> observers.forEach { it(syncConnection.id, event) } },
            spaceFrontendService,
            syncConnection,
            limits
        )
    }

}
