package quarivia.core.space.backend.metadata.repository

import quarivia.core.space.model.DirectoryMetadata
import quarivia.core.space.model.FileMetadata

/** One page of metadata found by commit id; [continuationToken] is null on the last page. */
data class FindByCommitIdResult(
    val continuationToken: String?,
    val directories: List<DirectoryMetadata>,
    val files: List<FileMetadata>
)
