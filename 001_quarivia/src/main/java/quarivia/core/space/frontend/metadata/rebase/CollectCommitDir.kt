package quarivia.core.space.frontend.metadata.rebase

import quarivia.core.space.model.DirectoryMetadata

internal class CollectCommitDir(private val receiver: MutableList<DirectoryMetadata>): (DirectoryMetadata) -> Unit {
    override fun invoke(metadata: DirectoryMetadata) {
        receiver.add(metadata)
    }
}
