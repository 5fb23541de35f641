/*
 * Pairs a path with its change type, and deleted is true only for DELETE.
 */
package quarivia.sync.localwatch

data class FileChange(
    val path: String,
    val type: FileChangeType
) {
    val deleted = type == FileChangeType.DELETE
}
