/*
 * Callback that adds each directory metadata it gets to a shared set; adding an equal one again
 * changes nothing.
 */
package quarivia.core.space.frontend.history

import quarivia.core.space.model.DirectoryMetadata

internal class AddNewDirectoryMetadata(
    private val set: MutableSet<DirectoryMetadata>,
) : (DirectoryMetadata) -> Unit {
    override fun invoke(metadata: DirectoryMetadata) {
        set.add(metadata)
    }
}
