/*
 * Callback that appends each directory metadata it gets to a shared list, in call order, keeping
 * duplicates.
 */
package quarivia.core.space.frontend.metadata.rebase

import quarivia.core.space.model.DirectoryMetadata

internal class CollectDerefDir(private val list: MutableList<DirectoryMetadata>): (DirectoryMetadata) -> Unit {
    override fun invoke(metadata: DirectoryMetadata) {
        list.add(metadata)
    }
}
