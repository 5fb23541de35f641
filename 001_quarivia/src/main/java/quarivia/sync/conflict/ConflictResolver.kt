package quarivia.sync.conflict

import quarivia.sync.syncconnection.SyncConnection

interface ConflictResolver {
    /**
     * Decides how a local change to [path] that conflicts for [reason] is applied
     */
    fun resolveConflict(syncConnection: SyncConnection, path: String, reason: ConflictReason): ConflictResolution
}
