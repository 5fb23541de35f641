package quarivia.core.space.frontend.metadata.assembly

import quarivia.core.space.backend.metadata.verifier.InvalidMetadataException
import quarivia.core.space.backend.metadata.verifier.MetadataVerifier
import quarivia.core.space.model.DirectoryMetadata
import quarivia.core.space.model.FileMetadata

/**
 * The new metadata of one commit; the first directory is the new root directory.
 */
class Commit(val directories: List<DirectoryMetadata>, val files: List<FileMetadata>) {

    val rootDirectory: DirectoryMetadata get() = directories.first()

    val commitId: Int get() = rootDirectory.commitId

    /**
     * Checks that the root directory follows [previousRootDirectory] and all metadata belong to this commit.
     */
    fun verify(previousRootDirectory: DirectoryMetadata?) {
        MetadataVerifier.verifyRootDirectoryChain(rootDirectory, previousRootDirectory)
        directories.firstOrNull { it.commitId != commitId }?.let { throw InvalidMetadataException("COMMIT_ID_WRONG", it) }
        files.firstOrNull { it.commitId != commitId }?.let { throw InvalidMetadataException("COMMIT_ID_WRONG", it) }
    }
}
