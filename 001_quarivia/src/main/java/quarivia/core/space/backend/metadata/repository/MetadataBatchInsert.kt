/*
 * Holds the directory and file metadata for one space and checks that every entry in both lists
 * carries the same commit ID.
 */
package quarivia.core.space.backend.metadata.repository

import quarivia.core.space.model.DirectoryMetadata
import quarivia.core.space.model.FileMetadata
import quarivia.core.util.error.InvalidArgumentException

class MetadataBatchInsert(
    val spaceId: Int,
    val directories: List<DirectoryMetadata>,
    val files: List<FileMetadata>,
) {
    fun verify() {
        // The reference commit ID comes from the first directory, or from the first file when
        // there are no directories. If both lists are empty, first() throws
        // NoSuchElementException.
        val commitId = directories.firstOrNull()?.commitId ?: files.first().commitId
        for (dir in directories) {
            if (dir.commitId != commitId) {
                throw InvalidArgumentException("Directory $dir has an invalid commit ID")
            }
        }
        for (file in files) {
            if (file.commitId != commitId) {
                throw InvalidArgumentException("File $file has an invalid commit ID")
            }
        }
    }
}
