package quarivia.core.space.backend.metadata

import quarivia.core.space.model.DirectoryMetadata

/**
 * Accepts any old and new metadata pair and leaves both unchanged.
 */
private object IgnoreDirectoryAdded : ((DirectoryMetadata, DirectoryMetadata) -> Unit) {
    override fun invoke(old: DirectoryMetadata, new: DirectoryMetadata) {
        // Intentionally does nothing.
    }
}
