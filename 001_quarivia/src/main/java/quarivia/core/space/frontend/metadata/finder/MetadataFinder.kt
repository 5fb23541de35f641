/*
 * Resolves path strings to directory and file metadata by walking down from a fixed base
 * directory, loading each child through the metadata provider and matching it by name. The string
 * overloads wrap their input in path types, the OrNull variants do the walk and return null on any
 * miss, and the throwing variants turn that null into a NotFoundException. printTree recursively
 * prints the same hierarchy.
 */
package quarivia.core.space.frontend.metadata.finder

import quarivia.core.logging.PicologLogger
import quarivia.core.space.frontend.metadata.MetadataProvider
import quarivia.core.space.frontend.path.DirectoryPath
import quarivia.core.space.frontend.path.FilePath
import quarivia.core.space.model.DirectoryMetadata
import quarivia.core.space.model.FileMetadata
import quarivia.core.util.error.NotFoundException

class MetadataFinder(
    private val metadataProvider: MetadataProvider,
    private val baseDirectory: DirectoryMetadata
) {

    private val log = PicologLogger.create("quarivia.core.space.frontend.finder.MetadataFinder")

    suspend fun findDirectoryByPathOrNull(path: String): DirectoryMetadata? {
        return findDirectoryByPathOrNull(DirectoryPath(path))
    }

    suspend fun findDirectoryByPathOrNull(path: DirectoryPath): DirectoryMetadata? {
        log.trace("Finding directory by path '$path'")
        var dir: DirectoryMetadata = baseDirectory
        // Empty parts are skipped, leaving the current directory unchanged.
        for (name in path.pathParts) {
            if (name == "") {
                continue
            }
            // Every child directory is fetched before matching, so each step costs one provider
            // call per child; the first match wins, and no match ends the search with null.
            dir = dir.directories
                .map { metadataProvider.getDirectory(it) }.firstOrNull { it.name == name }
                ?: return null
        }
        return dir
    }

    suspend fun findDirectoryByPath(path: String): DirectoryMetadata {
        return findDirectoryByPath(DirectoryPath(path))
    }

    suspend fun findDirectoryByPath(path: DirectoryPath): DirectoryMetadata {
        return findDirectoryByPathOrNull(path)
            ?: throw NotFoundException("Directory '$path' not found")
    }

    suspend fun findFileByPathOrNull(path: String): FileMetadata? {
        return findFileByPathOrNull(FilePath(path))
    }

    suspend fun findFileByPathOrNull(path: FilePath): FileMetadata? {
        log.trace("Finding file by path '$path'")
        // A root parent maps straight to the base directory without walking any parts.
        val dir = if (path.parentDir().isRoot()) {
            baseDirectory
        } else {
            findDirectoryByPathOrNull(path.parentDir())
        } ?: return null
        // Only files of the resolved parent are searched; null if none has the name.
        return dir.files.map { metadataProvider.getFile(it) }.find { it.name == path.name }
    }

    suspend fun findFileByPath(path: String): FileMetadata {
        return findFileByPath(FilePath(path))
    }

    suspend fun findFileByPath(path: FilePath): FileMetadata {
        return findFileByPathOrNull(path)
            ?: throw NotFoundException("File '$path' not found")
    }

    /**
     * Subdirectories print before files, each level two spaces deeper: base at 0, a subdirectory
     * at 2, files directly in the base at 2, files in that subdirectory at 4.
     */
    suspend fun printTree(dir: DirectoryMetadata = baseDirectory, indent: Int = 0) {
        val margin = StringBuilder().apply { repeat(indent) { append(' ') } }.toString()
        println("$margin\\${dir.name}")
        for (subDir in dir.directories.map { metadataProvider.getDirectory(it) }) {
            printTree(dir = subDir, indent = indent + 2)
        }
        for (file in dir.files.map { metadataProvider.getFile(it) }) {
            println("$margin  \\${file.name}")
        }
    }

}
