package quarivia.sync.localwatch

import java.nio.file.AccessDeniedException
import java.nio.file.Files
import java.nio.file.NotDirectoryException
import java.nio.file.Path

object LocalPath {
    /**
     * Verifies that [path], if it exists, is a directory that can be read and written
     */
    fun verifyLocalPath(path: Path) {
        if (Files.notExists(path)) {
            return
        }
        if (!Files.isDirectory(path)) {
            throw NotDirectoryException("$path")
        }
        if (!Files.isReadable(path) || !Files.isWritable(path)) {
            throw AccessDeniedException("$path", null, "Directory is not readable and writable")
        }
    }
}
