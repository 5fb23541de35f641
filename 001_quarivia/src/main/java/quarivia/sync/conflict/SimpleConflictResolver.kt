package quarivia.sync.conflict

import org.slf4j.LoggerFactory
import quarivia.sync.syncconnection.SyncConnection

/**
 * Resolves every conflict with the same [resolution]
 */
class SimpleConflictResolver(private val resolution: ConflictResolution) : ConflictResolver {
    private val log = LoggerFactory.getLogger(javaClass)

    override fun resolveConflict(syncConnection: SyncConnection, path: String, reason: ConflictReason): ConflictResolution {
        log.info("Conflict on '$path' in sync connection ${syncConnection.id} ($reason) - resolving with $resolution")
        return resolution
    }
}
