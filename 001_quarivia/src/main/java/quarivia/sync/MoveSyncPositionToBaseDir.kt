package quarivia.sync

import org.jetbrains.exposed.sql.Transaction
import quarivia.core.space.model.DirectoryMetadata

internal class MoveSyncPositionToBaseDir(
    private val engine: SyncEngine,
    private val baseDir: DirectoryMetadata,
) : (Transaction) -> Unit {
    override fun invoke(transaction: Transaction) {
        engine.syncConnectionEntity.syncPosition = baseDir.hash
    }
}
