package quarivia.core.space.backend.metadata

import quarivia.core.space.model.DirectoryMetadata

/**
 * Same no-op contract: invoking it changes neither argument.
 */
private object IgnoreDirectoryRemoved : ((DirectoryMetadata, DirectoryMetadata) -> Unit) {
    override fun invoke(changedDir: DirectoryMetadata, parentDir: DirectoryMetadata) {
        // Intentionally does nothing.
    }
}
