package quarivia.sync.filestate

import quarivia.core.space.frontend.metadata.assembly.FileAttributes

data class FileState(val syncConnectionId: Int, val directory: String, val filename: String,
                     val metadata: String, val contentHash: String, val attributes: FileAttributes) {
    /**
     * Returns a path string, which includes directories (separated by forward slash) and the filename.
     */
    fun toPath() = if (directory == "") filename else "$directory/$filename"
}
