package quarivia.core.space.frontend.metadata.assembly

import quarivia.core.space.model.FileMetadata

/**
 * Function reference to [MetadataAssembly.addFile] bound to the given receiver.
 */
internal class AddFileToAssembly(private val receiver: MetadataAssembly) :
    (FileMetadata) -> Boolean {

    override fun invoke(file: FileMetadata): Boolean = receiver.addFile(file)
}
