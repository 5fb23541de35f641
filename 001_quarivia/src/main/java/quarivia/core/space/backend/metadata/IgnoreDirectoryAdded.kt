package quarivia.core.space.backend.metadata

import quarivia.core.space.model.DirectoryMetadata

/**
 * Accepts any changed directory and its parent and leaves both unchanged.
 */
private object IgnoreDirectoryAdded : ((DirectoryMetadata, DirectoryMetadata) -> Unit) {
    override fun invoke(changedDir: DirectoryMetadata, parentDir: DirectoryMetadata) {
        // Intentionally does nothing.
    }
}
