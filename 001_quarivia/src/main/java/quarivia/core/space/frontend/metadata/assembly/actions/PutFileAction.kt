/*
 * Adds or replaces one file entry in the directory that contains `path`, as a step of a metadata
 * assembly. `execute` hands `assembly.updateDirectory` a lambda that receives the current
 * directory and an `addFile` callback. The lambda must return the updated directory. Inside it,
 * existing entries are resolved through the assembly to detect name clashes. A new `FileMetadata`
 * is then registered through `addFile`, and the directory's file hash list is rebuilt to hold the
 * new hash in place of the old one.
 */
package quarivia.core.space.frontend.metadata.assembly.actions

import quarivia.core.logging.PicologLogger
import quarivia.core.space.frontend.metadata.assembly.AssemblyAction
import quarivia.core.space.frontend.metadata.assembly.FileInformation
import quarivia.core.space.frontend.metadata.assembly.MetadataAssembly
import quarivia.core.space.frontend.path.FilePath
import quarivia.core.space.model.FileMetadata
import quarivia.core.util.error.FailedPreconditionException
import quarivia.core.util.millisNowUtc

class PutFileAction(
    private val path: FilePath,
    private val fileInfo: FileInformation,
    private val allowReplaceExisting: Boolean = true,
    private val ancestor: String? = null,
    private val date: Long = millisNowUtc(),
) : AssemblyAction {
    private val log = PicologLogger.create("quarivia.core.space.frontend.metadata.assembly.actions.PutFileAction")

    override suspend fun execute(assembly: MetadataAssembly) {
        log.debug("Putting file at path '$path'")
        assembly.updateDirectory(path.parentDir(), date = date) { dir, addFile ->
            val prevFiles = dir.files.map { assembly.getFile(it) }
            val prevFile = prevFiles.find { it.name == path.name }

            // An existing file with the same name is only an error when replacement is disallowed;
            // otherwise it becomes `prevFile` and is replaced.
            if (!allowReplaceExisting && prevFile != null) {
                throw FailedPreconditionException("File '$path' already exists")
            }
            // A subdirectory with the same name is rejected whether or not replacement is allowed.
            if (dir.directories.any { assembly.getDirectory(it).name == path.name }) {
                throw FailedPreconditionException("Directory '$path' with same name already exists")
            }

            // Missing `executable`/`writable` attributes fall back to the replaced file's values,
            // and stay null when there is none. The file takes the directory's date and key id.
            val file = FileMetadata(
                salt = assembly.spaceConfig.salt,
                contentHash = fileInfo.contentHash,
                date = dir.date,
                executable = fileInfo.attributes.executable ?: prevFile?.executable,
                keyId = dir.keyId,
                name = path.name,
                size = fileInfo.attributes.size,
                writable = fileInfo.attributes.writable ?: prevFile?.writable,
                ancestor = ancestor ?: if (assembly.spaceConfig.versioned) prevFile?.hash else null,
                commitId = assembly.commitId,
            )
            addFile(file)

            // Example: files `[a, c]`, previous hash `c`, new hash `b` gives `[a, c, b] - c`,
            // sorted to `[a, b]`. `minus` drops only the first match, so an unchanged hash `h`
            // stays once: `[h] + h - h = [h]`.
            dir.copy(files = (dir.files + file.hash - (prevFile?.hash ?: "")).sorted())
        }
    }
}
