/*
 * Groups directory and file puts and deletes under one root, and derives the batch's net change in
 * file count, directory count and summed content size.
 */
package quarivia.core.space.persistence

import quarivia.core.space.model.DirectoryMetadata
import quarivia.core.space.model.FileMetadata

class MetadataBatchUpdate(
    val rootDirectory: DirectoryMetadata,
    val putDirectories: List<DirectoryMetadata>,
    val putFiles: List<FileMetadata>,
    val deleteDirectories: List<DirectoryMetadata>,
    val deleteFiles: List<FileMetadata>) {

  /**
   * Counts list entries as given, so a duplicate file counts twice.
   */
  val filesDelta = putFiles.size - deleteFiles.size

  val directoriesDelta = putDirectories.size - deleteDirectories.size

  /**
   * Puts of sizes 10 and 5 with one delete of size 8 give 7.
   */
  val contentSizeDelta = putFiles.sumOf { it.size } - deleteFiles.sumOf { it.size }
}
