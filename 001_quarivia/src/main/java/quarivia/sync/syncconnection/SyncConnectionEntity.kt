package quarivia.sync.syncconnection

import org.jetbrains.exposed.dao.IntEntity
import org.jetbrains.exposed.dao.IntEntityClass
import org.jetbrains.exposed.dao.id.EntityID

/**
 * Database entity of a sync connection.
 *
 * The sync position of the connection is stored in [syncFrom], [syncIndex] and [syncTo].
 */
internal class SyncConnectionEntity(id: EntityID<Int>) : IntEntity(id) {
    /**
     * The local path of the directory of the sync connection on the filesystem.
     */
    var localDir by SyncConnectionTable.localDir
    /**
     * The id of the space to which this sync connection connects.
     */
    var spaceId by SyncConnectionTable.spaceId
    /**
     * The directory in the space that this sync connection uses.
     */
    var spaceDir by SyncConnectionTable.spaceDir
    /**
     * The hash the sync position starts from. Null if no position is set.
     */
    var syncFrom by SyncConnectionTable.syncFrom
    /**
     * The index of the sync position relative to [syncFrom].
     */
    var syncIndex by SyncConnectionTable.syncIndex
    /**
     * The hash the sync position leads to. Null if not set.
     */
    var syncTo by SyncConnectionTable.syncTo
    /**
     * The selection of subpaths to include in or exclude from the sync. See also [SyncConnection.selectionRules].
     */
    var selection by SyncConnectionTable.selection
    var enabled by SyncConnectionTable.enabled

    /**
     * Sets the sync position to start at [fromHash] with index 0 and no [syncTo].
     */
    var syncPosition: String?
        get() = syncFrom
        set(fromHash) {
            syncFrom = fromHash
            syncIndex = 0
            syncTo = null
        }

    companion object : IntEntityClass<SyncConnectionEntity>(SyncConnectionTable) {
        fun find(localDir: String): SyncConnectionEntity? {
            return SyncConnectionEntity.find { SyncConnectionTable.localDir eq localDir }.firstOrNull()
        }
    }
}
