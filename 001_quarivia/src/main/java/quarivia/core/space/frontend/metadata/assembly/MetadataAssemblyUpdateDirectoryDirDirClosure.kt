package quarivia.core.space.frontend.metadata.assembly

import quarivia.core.space.model.FileMetadata

/**
 * Function reference to [MetadataAssembly.addFile] bound to the given receiver.
 */
internal class MetadataAssemblyUpdateDirectoryDirDirClosure(private val receiver: Any) :
    (FileMetadata) -> Boolean {

    override fun invoke(p0: FileMetadata): Boolean = (receiver as MetadataAssembly).addFile(p0)
}
