package quarivia.core.space.frontend.metadata.assembly

import quarivia.core.space.model.FileMetadata

/**
 * Represents the file information which are required for putting a file into a
 * [MetadataAssembly].
 *
 * @property contentHash The [contentHash] is the hash of the file content.
 * @property attributes The [attributes] of the file.
 */
data class FileInformation(
    val contentHash: String,
    val attributes: FileAttributes
) {

    companion object {
        /**
         * Convert a [FileMetadata] to a [FileInformation].
         *
         * @param fileMetadata The [fileMetadata] is the instance to be converted.
         *
         * @return A [FileInformation] which is generated from a [FileMetadata]
         */
        fun fromFileMetadata(fileMetadata: FileMetadata) = FileInformation(
            fileMetadata.contentHash,
            FileAttributes(
                fileMetadata.date,
                fileMetadata.size,
                fileMetadata.executable,
                fileMetadata.writable
            )
        )
    }
}
