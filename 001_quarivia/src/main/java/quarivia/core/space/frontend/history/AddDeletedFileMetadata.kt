/*
 * Callback that adds each file metadata it gets to a shared set; adding an equal one changes
 * nothing.
 */
package quarivia.core.space.frontend.history

import quarivia.core.space.model.FileMetadata

internal class AddDeletedFileMetadata(
    private val set: MutableSet<FileMetadata>,
) : (FileMetadata) -> Unit {
    override fun invoke(metadata: FileMetadata) {
        set.add(metadata)
    }
}
