package quarivia.util

import java.nio.file.Files
import java.nio.file.Path
import java.util.Comparator
import org.slf4j.LoggerFactory

object TempFile {
    private val log = LoggerFactory.getLogger(javaClass)

    /**
     * General-purpose temporary directory for files. Files will not be automatically cleaned up.
     */
    val defaultTempPath: Path = Files.createTempDirectory("quarivia")

    /**
     * Creates a temporary file, passes it to [action], then automatically deletes it afterward.
     */
    fun <T> withTempFile(action: (Path) -> T): T {
        val tempPath = Files.createTempFile("quarivia", "file")
        try {
            return action(tempPath)
        } finally {
            // Clean up the temp file.
            try {
                Files.deleteIfExists(tempPath)
            } catch (e: Exception) {
                log.warn("Failed to remove temporary file $e")
            }
        }
    }

    /**
     * Creates a temporary file, passes it to [action], then automatically deletes it afterward.
     */
    suspend fun <T> withTempFileAsync(action: suspend (Path) -> T): T {
        val tempPath = Files.createTempFile("quarivia", "file")
        try {
            return action(tempPath)
        } finally {
            // Clean up the temp file.
            try {
                Files.deleteIfExists(tempPath)
            } catch (e: Exception) {
                log.warn("Failed to remove temporary file $e")
            }
        }
    }

    /**
     * Creates a temporary directory, passes it to [action], then automatically deletes it afterward.
     */
    fun <T> withTempDir(action: (Path) -> T): T {
        val tempPath = Files.createTempDirectory("quarivia")
        try {
            return action(tempPath)
        } finally {
            // Clean up the temp dir, deepest entries first.
            try {
                Files.walk(tempPath)
                    .sorted(Comparator.reverseOrder())
                    .forEach(Files::delete)
            } catch (e: Exception) {
                log.warn("Failed to remove temporary file $e")
            }
        }
    }
}
