package quarivia.core.space.frontend.metadata.assembly

import quarivia.core.space.model.FileMetadata

/**
 * Function reference to [MetadataAssembly.addFile] bound to the given assembly.
 */
internal class AddFileToAssembly(private val assembly: MetadataAssembly) :
    (FileMetadata) -> Boolean {

    override fun invoke(file: FileMetadata): Boolean = assembly.addFile(file)
}
