package quarivia.core.space.frontend.metadata.rebase

import quarivia.core.space.frontend.metadata.assembly.Commit
import quarivia.core.space.model.DirectoryMetadata
import quarivia.core.space.model.FileMetadata
import quarivia.core.space.persistence.MetadataBatchUpdate

/**
 * Outcome of [RebaseService.rebase]: the squashed metadata to add, the replaced metadata to remove, and the new commit.
 */
class RebaseResult(
    val addFiles: List<FileMetadata>,
    val addDirectories: List<DirectoryMetadata>,
    val removeFiles: List<FileMetadata>,
    val removeDirectories: List<DirectoryMetadata>,
    val newCommit: Commit
) {
    fun toBatchUpdate() =
        MetadataBatchUpdate(newCommit.rootDirectory, addDirectories, addFiles, removeDirectories, removeFiles)
}
