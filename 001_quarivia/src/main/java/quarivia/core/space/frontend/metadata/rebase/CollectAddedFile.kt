/*
 * Callback that appends each file metadata it gets to a shared list, in call order, keeping
 * duplicates.
 */
package quarivia.core.space.frontend.metadata.rebase

import quarivia.core.space.model.FileMetadata

internal class CollectAddedFile(private val list: MutableList<FileMetadata>): (FileMetadata) -> Unit {
    override fun invoke(metadata: FileMetadata) {
        list.add(metadata)
    }
}
