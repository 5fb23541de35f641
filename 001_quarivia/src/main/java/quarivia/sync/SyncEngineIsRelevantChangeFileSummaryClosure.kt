package quarivia.sync

import quarivia.sync.localwatch.FileChangeType

internal class SyncEngineIsRelevantChangeFileSummaryClosure(
    private val change: SyncEngine.LocalChange,
) : (SyncEngine.LocalChange) -> Boolean {
    override fun invoke(it: SyncEngine.LocalChange): Boolean {
        return it.path == change.path && it.type == FileChangeType.PUT
    }
}
