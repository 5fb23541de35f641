package quarivia.sync

import quarivia.sync.localwatch.FileChangeType

internal class IsPutOfSamePath(
    private val change: SyncEngine.LocalChange,
) : (SyncEngine.LocalChange) -> Boolean {
    override fun invoke(other: SyncEngine.LocalChange): Boolean {
        return other.path == change.path && other.type == FileChangeType.PUT
    }
}
