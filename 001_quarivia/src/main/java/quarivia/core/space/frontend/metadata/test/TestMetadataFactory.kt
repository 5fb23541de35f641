/*
 * Builds directory and file metadata records for tests, all sharing one salt that defaults to a
 * random integer's text, so separate factories differ. dir and file both stamp the current UTC
 * time and whatever currentCommitId holds at the moment of the call, so set that field before
 * building records meant for a given commit. file derives its hash and size from the given content
 * through fileInfo, so two files with equal content get equal hashes.
 */
package quarivia.core.space.frontend.metadata.test

import kotlin.random.Random
import quarivia.core.space.frontend.metadata.assembly.FileAttributes
import quarivia.core.space.frontend.metadata.assembly.FileInformation
import quarivia.core.space.model.DirectoryMetadata
import quarivia.core.space.model.FileMetadata
import quarivia.core.space.model.SpaceConfig
import quarivia.core.util.millisNowUtc
import quarivia.hashGenerator

class TestMetadataFactory(val salt: String = Random.nextInt().toString()) {
    val configUnversioned = SpaceConfig(versioned = false, encrypted = false, salt = salt)
    val configVersioned = SpaceConfig(versioned = true, encrypted = false, salt = salt)

    /**
     * Only read by dir and file, never advanced here; callers change it between commits.
     */
    var currentCommitId = 0

    fun dir(
        name: String = "",
        directories: List<String> = emptyList(),
        files: List<String> = emptyList(),
        ancestor: String? = null,
        keyId: Int? = null,
        spaceConfig: SpaceConfig? = null //TODO rename to config
    ) = DirectoryMetadata(
        salt = this.salt,
        date = millisNowUtc(),
        directories = directories,
        files = files,
        keyId = keyId,
        name = name,
        owner = null,
        ancestor = ancestor,
        spaceConfig = spaceConfig,
        commitId = currentCommitId
    )

    fun file(
        name: String,
        content: String = "sampleContent${Random.nextInt(1000)}",
        ancestor: String? = null,
        keyId: Int? = null
    ) = fileInfo(content).let {
        FileMetadata(
            salt = this.salt,
            contentHash = it.contentHash,
            date = millisNowUtc(),
            executable = it.attributes.executable,
            keyId = keyId,
            name = name,
            size = it.attributes.size,
            writable = it.attributes.writable,
            ancestor = ancestor,
            commitId = currentCommitId
        )
    }

    /**
     * Size counts UTF-8 bytes, not characters: "héllo" gives 6. writable is always null here, and
     * file passes no executable, so it stays null too.
     */
    fun fileInfo(
        content: String,
        executable: Boolean? = null,
    ) = FileInformation(
        contentHash = hashGenerator.computeHash(content),
        attributes = FileAttributes(
            lastModifiedTime = millisNowUtc(),
            size = content.encodeToByteArray().size.toLong(),
            executable = executable,
            writable = null
        )
    )
}
