/*
 * Two kinds of file change, and FileChange treats only DELETE as deleted.
 */
package quarivia.sync.localwatch

enum class FileChangeType {
    PUT, DELETE
}
