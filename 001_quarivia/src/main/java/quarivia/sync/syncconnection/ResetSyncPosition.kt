package quarivia.sync.syncconnection

import org.jetbrains.exposed.sql.Transaction

/**
 * Clears the sync position of the stored entity of [syncCon].
 */
internal class ResetSyncPosition(
    private val syncCon: SyncConnection,
) : suspend (Transaction) -> Unit {
    override suspend fun invoke(transaction: Transaction) {
        val sc = SyncConnectionEntity.findById(syncCon.id)!!
        sc.syncPosition = null
    }
}
