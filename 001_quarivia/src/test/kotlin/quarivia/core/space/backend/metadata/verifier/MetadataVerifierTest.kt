/*
 * Covers MetadataVerifier on hand-built metadata and then PersistingSpaceBackend.putMetadata on a
 * real in-memory space. The first test accepts a first root, its successor and a file, then
 * changes one field at a time and expects the fine code naming that field. The second test sends
 * commits that break a rule to the backend and confirms that none of them advances the space.
 */
package quarivia.core.space.backend.metadata.verifier

import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

import kotlinx.coroutines.runBlocking

import quarivia.core.space.backend.api.PutMetadataRequest
import quarivia.core.space.model.DirectoryMetadata
import quarivia.core.space.model.FileMetadata
import quarivia.core.space.model.MetadataUtil
import quarivia.core.space.model.SpaceConfig
import quarivia.core.util.error.InvalidArgumentException
import quarivia.testutil.MemoryAppContext

class MetadataVerifierTest {
    private val config = SpaceConfig(null, versioned = true, encrypted = false, salt = "s")
    /**
     * A valid first root: empty name, no ancestor, a space config and commit id 0; root1 chains to
     * it through root0's hash and commit id 1 with the same config.
     */
    private val root0 = DirectoryMetadata("s", 1L, emptyList(), emptyList(), null, "", null, null, config, 0)
    private val root1 = DirectoryMetadata("s", 2L, emptyList(), emptyList(), null, "", null, root0.hash, config, 1)
    private val file = FileMetadata("s", "content", 2L, name = "f", size = 1, commitId = 1)

    /**
     * Runs the check, expects InvalidMetadataException and compares its fine code, so a rejection
     * for another reason shows up as a code mismatch.
     */
    private fun rejects(fineCode: String, check: suspend () -> Unit) =
        assertEquals(fineCode, assertFailsWith<InvalidMetadataException> { runBlocking { check() } }.fineCode)

    /**
     * Holds the context of the second test so close can release it after that test even when an
     * assertion fails; stays null for the first test.
     */
    private var ctx: MemoryAppContext? = null

    @AfterTest
    fun close() {
        ctx?.close()
    }

    @Test
    fun `verifier rejects a broken root chain and forged or malformed metadata`() {
        MetadataVerifier.verifyRootDirectoryChain(root0, null)
        MetadataVerifier.verifyRootDirectoryChain(root1, root0)
        MetadataVerifier.verifyFile(file, config)
        rejects("SPACE_CONFIG_MISSING") { MetadataVerifier.verifyRootDirectoryChain(root0.copy(spaceConfig = null), null) }
        rejects("NAME_WRONG") { MetadataVerifier.verifyRootDirectoryChain(DirectoryMetadata("s", 1L, emptyList(), emptyList(), null, "x", null, null, config, 0), null) }
        // A first root must have commit id 0, and a successor exactly its predecessor's id plus
        // one, here 1 and not 2.
        rejects("COMMIT_ID_WRONG") { MetadataVerifier.verifyRootDirectoryChain(root0.copy(commitId = 1), null) }
        rejects("COMMIT_ID_WRONG") { MetadataVerifier.verifyRootDirectoryChain(root1.copy(commitId = 2), root0) }
        // The space config may not change between roots, not even its name.
        rejects("SPACE_CONFIG_CHANGED") { MetadataVerifier.verifyRootDirectoryChain(root1.copy(spaceConfig = config.copy(name = "n")), root0) }
        rejects("ANCESTOR_WRONG") { MetadataVerifier.verifyRootDirectoryChain(root1.copy(ancestor = null), root0) }
        // With an unencrypted config a key id of 0 is rejected, while the same file is rejected
        // once the config is marked encrypted.
        rejects("KEY_ID_WRONG") { MetadataVerifier.verifyDirectory(root0.copy(keyId = 0), config) }
        rejects("KEY_ID_WRONG") { MetadataVerifier.verifyFile(file, config.copy(encrypted = true)) }
        rejects("SIZE_WRONG") { MetadataVerifier.verifyFile(file.copy(size = -1), config) }
        // Name and date hashes are derived from the salt and the value, so a hash of name g or of
        // date 3 does not match the file's own fields.
        rejects("NAME_HASH_WRONG") { MetadataVerifier.verifyFile(file.copy(nameHash = MetadataUtil.computeNameHash("s", "g")), config) }
        rejects("DATE_HASH_WRONG") { MetadataVerifier.verifyFile(file.copy(dateHash = MetadataUtil.computeDateHash("s", 3)), config) }
        // Empty, dot, dot-dot and names with a slash are refused as path names with
        // InvalidArgumentException, not with a metadata fine code.
        listOf("", ".", "..", "a/b").forEach { assertFailsWith<InvalidArgumentException> { MetadataVerifier.validatePathName(it) } }
    }

    @Test
    fun `backend rejects a commit with a wrong commit id, an unreferenced file or a name collision`() = runBlocking {
        val ctx = MemoryAppContext().also { ctx = it }
        val space = ctx.spaceFrontendService.createSpace(encrypted = false, versioned = true)
        val root = ctx.metadataRepository.loadDirectory(space.id, space.rootDirectoryHash)
        // New metadata must be built with the space's own salt, taken from its root config.
        val salt = root.spaceConfig!!.salt
        val f = FileMetadata(salt, "content", 2L, name = "f", size = 1, commitId = 1)
        // Builds commit 1 on the current root: a new root listing the hashes of listed, plus the
        // file metadata in files; passing the two lists apart lets a test send a file no directory
        // lists.
        val put = { files: List<FileMetadata>, listed: List<FileMetadata> ->
            PutMetadataRequest(space.id, root.hash, listOf(DirectoryMetadata(salt, 2L, emptyList(), listed.map { it.hash }, null, "", null, root.hash, root.spaceConfig, 1)), files)
        }
        val other = FileMetadata(salt, "other", 2L, name = "f", size = 1, commitId = 1)
        // The file claims commit 2 while the new root claims commit 1.
        rejects("COMMIT_ID_WRONG") { ctx.persistingSpaceBackend.putMetadata(put(listOf(f.copy(commitId = 2)), listOf(f.copy(commitId = 2)))) }
        // A file that no directory in the commit lists is refused.
        rejects("FILE_NOT_REFERENCED") { ctx.persistingSpaceBackend.putMetadata(put(listOf(f), emptyList())) }
        // Two different files named f in one directory collide.
        rejects("NAME_COLLISION") { ctx.persistingSpaceBackend.putMetadata(put(listOf(f, other), listOf(f, other))) }
        // After the three rejections the space is still at commit 0.
        assertEquals(0, ctx.spaceFrontendService.loadSpace().commitId)
    }
}
