/*
 * Drives SpaceFrontendService over an in-memory app context, where each change of a default
 * transaction becomes its own commit. History is rendered as strings of the form commit, action,
 * type and old>new path, so whole lists compare at once. The tests cover history of the root and
 * of moved paths with paging, owner-only deletion, copy naming on a name clash, refusal of a
 * commit on an outdated root, and squashing of a manual transaction, including a rebase onto the
 * first root.
 */
package quarivia.core.space.frontend

import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull

import kotlinx.coroutines.runBlocking

import quarivia.core.space.backend.api.DeleteSpaceRequest
import quarivia.core.space.backend.api.error.ConcurrentSpaceModificationException
import quarivia.core.space.backend.authorizer.UserOwnedSpacesAuthorizer
import quarivia.core.space.backend.metadata.repository.ObjectStoreSpaceRepository
import quarivia.core.space.frontend.history.model.HistoryRecord
import quarivia.core.space.frontend.metadata.rebase.RebaseService
import quarivia.core.space.frontend.path.DirectoryPath
import quarivia.core.space.frontend.path.FilePath
import quarivia.core.space.frontend.path.Path
import quarivia.core.space.persistence.PersistingSpaceBackend
import quarivia.core.space.persistence.content.DefaultContentManager
import quarivia.core.util.error.PermissionDeniedException
import quarivia.testutil.MemoryAppContext

/** Space history, concurrent commits and squashing through [SpaceFrontendService] as the app context joins it. */
class SpaceFrontendServiceTest {
    private val ctx = MemoryAppContext()
    private val service = ctx.spaceFrontendService

    @AfterTest
    fun close() = ctx.close()

    /**
     * Loads every page of the path's history with the given page size and renders each record with
     * show.
     */
    private suspend fun history(spaceId: Int, path: Path, pageSize: Int = 20) =
        service.openHistoryBrowser(spaceId).getHistory(path, pageSize).loadAllToList().show()

    /**
     * Directories render with a trailing slash and the root as an empty path; a missing old or new
     * path leaves that side of > empty.
     */
    private fun List<HistoryRecord<*>>.show() = map { "${it.commitId} ${it.action} ${it.metadataType} ${it.oldPath ?: ""}>${it.newPath ?: ""}" }

    @Test
    fun `history lists files and directories added, changed, moved and deleted, newest first`() = runBlocking {
        val space = service.createSpace(encrypted = true, versioned = true)
        val tx = service.startTransaction(space)
        tx.putFile("a.txt", "1")
        tx.putFile("a.txt", "2")
        tx.putFile("d/x.txt", "x")
        tx.moveDirectory("d", "e")
        tx.moveFile("a.txt", "e/b.txt")
        tx.deleteFile("e/x.txt")
        tx.putDirectory("f")
        tx.deleteDirectory("f")
        // Commits are numbered from 1 after the root's commit 0 and listed newest first; moving d
        // also moves x.txt, so its deletion names e/x.txt.
        assertEquals(listOf(
            "8 DELETION DIRECTORY f/>", "7 CREATION DIRECTORY >f/", "6 DELETION FILE e/x.txt>", "5 MOVE FILE a.txt>e/b.txt",
            "4 MOVE DIRECTORY d/>e/", "3 CREATION FILE >d/x.txt", "2 NEW_VERSION FILE >a.txt", "1 CREATION FILE >a.txt", "0 CREATION DIRECTORY >"
        ), history(space.id, DirectoryPath("")))
    }

    @Test
    fun `history of a path follows its moves back to its creation, page by page`() = runBlocking {
        val space = service.createSpace(encrypted = false, versioned = true)
        val tx = service.startTransaction(space)
        tx.putFile("a.txt", "1")
        tx.putFile("d/x.txt", "x")
        tx.putFile("a.txt", "2")
        tx.moveDirectory("d", "e")
        tx.moveFile("a.txt", "e/b.txt")
        tx.deleteFile("e/x.txt")
        // With two records per page the file's history still reaches through the move back to
        // commits 3 and 1, skipping the unrelated commits 2, 4 and 6.
        assertEquals(listOf("5 MOVE FILE a.txt>e/b.txt", "3 NEW_VERSION FILE >a.txt", "1 CREATION FILE >a.txt"), history(space.id, FilePath("e/b.txt"), 2))
        // The directory history covers changes under e/ and, through the move, under d/, plus
        // a.txt's move into it, but not a.txt's earlier commits outside it.
        assertEquals(listOf("6 DELETION FILE e/x.txt>", "5 MOVE FILE a.txt>e/b.txt", "4 MOVE DIRECTORY d/>e/", "2 CREATION FILE >d/x.txt"),
            history(space.id, DirectoryPath("e/")))
        // a page already handed out stays readable when a later page loads more commits
        val pages = service.openHistoryBrowser(space.id).getHistory(DirectoryPath(""), 1)
        // At one record per page, page 0 holds only the newest record, commit 6.
        val first = pages.getRecords(0)
        pages.getRecords(4)
        assertEquals(listOf("6 DELETION FILE e/x.txt>"), first.show())
    }

    @Test
    fun `a space is deleted by its owner only`() = runBlocking {
        val space = service.createSpace(encrypted = false, versioned = true)
        // A second backend over the same store and metadata, differing from the context's only by
        // UserOwnedSpacesAuthorizer(1), is refused the deletion.
        val other = PersistingSpaceBackend(UserOwnedSpacesAuthorizer(1), DefaultContentManager(ctx.objectStore, ctx.metadataRepository, ctx.objectStore),
            ctx.metadataRepository, ObjectStoreSpaceRepository("test", ctx.objectStore, 1))
        assertFailsWith<PermissionDeniedException> { other.deleteSpace(DeleteSpaceRequest(space.id)) }
        // The refused deletion leaves the space listed.
        assertEquals(listOf(space.id), service.listSpaces().map { it.id })
        ctx.persistingSpaceBackend.deleteSpace(DeleteSpaceRequest(space.id))
        assertEquals(emptyList(), service.listSpaces())
    }

    @Test
    fun `a copy into a folder that holds the name already gets _copy in its file name`() = runBlocking {
        val tx = service.startTransaction(service.createSpace(encrypted = true, versioned = true))
        tx.putFile("v1.0/readme", "old")
        tx.putFile("v1.0/a.txt", "old")
        tx.putFile("readme", "new")
        tx.putFile("a.txt", "new")
        // The suffix goes before the extension (a_copy.txt), or at the end when there is none
        // (readme_copy).
        tx.copyIntoFolder("readme", "v1.0", createWithCopyInNameIfExisting = true)
        tx.copyIntoFolder("a.txt", "v1.0", createWithCopyInNameIfExisting = true)
        // Names are sorted so the check does not depend on the order of the directory's file list.
        assertEquals(listOf("a.txt", "a_copy.txt", "readme", "readme_copy"), tx.findDirectoryByPathOrNull("v1.0")!!.files.map { tx.getFile(it).name }.sorted())
    }

    @Test
    fun `a commit on an outdated root is refused and leaves the space unchanged`() = runBlocking {
        val space = service.createSpace(encrypted = true, versioned = true)
        val first = service.startTransaction(space.id)
        val second = service.startTransaction(space.id)
        first.putFile("a.txt", "a")
        // Both transactions started on root commit 0; after first commits, second still expects
        // that old root, so its commit is refused.
        val e = assertFailsWith<ConcurrentSpaceModificationException> { second.putFile("b.txt", "b") }
        assertEquals("OUTDATED_ROOT", e.fineCode)
        // The details carry the root hash now current in the space, the one first committed.
        assertEquals(first.rootDirectory.hash, e.details)
        val now = service.startTransaction(space.id)
        // Only first's commit landed: commit 1, without b.txt.
        assertEquals(1, now.rootDirectory.commitId)
        assertNull(now.findFileByPathOrNull("b.txt"))
    }

    @Test
    fun `changes of a transaction without auto-commit are squashed into one commit on the last root`() = runBlocking {
        val space = service.createSpace(encrypted = true, versioned = true)
        val tx = service.startTransaction(space.id, autoCommit = false)
        tx.putFile("a.txt", "a")
        tx.putFile("b.txt", "b")
        tx.moveFile("a.txt", "c.txt")
        tx.deleteFile("b.txt")
        // The four changes become commit 1, leaving only c.txt with the content a.
        tx.commit()
        tx.putFile("c.txt", "c1")
        tx.putFile("c.txt", "c2")
        // The two puts become commit 2.
        tx.commit()
        val root = service.startTransaction(space.id).rootDirectory
        assertEquals(2, root.commitId)
        // The root's ancestor is commit 1's root, whose ancestor is the initial root, so the chain
        // is 0, 1, 2 with nothing between.
        assertEquals(space.rootDirectoryHash, tx.getDirectory(root.ancestor!!).ancestor)
        // the squashed root keeps the date of the last change, so it may show as a version of its own
        assertEquals(listOf("2 NEW_VERSION FILE >c.txt", "1 CREATION FILE >c.txt", "0 CREATION DIRECTORY >"),
            history(space.id, DirectoryPath("")).filterNot { "NEW_VERSION DIRECTORY" in it })
        // squashing both commits onto the first root, as compaction does, drops every replaced version
        val rebase = RebaseService(tx.getMetadataProvider()).rebase(root, 0)
        // The rebase yields a single commit 1 whose only file, c.txt, is also stamped commit 1.
        assertEquals(listOf(1, 1), rebase.newCommit.let { listOf(it.commitId, it.files.single().commitId) })
        // The new commit hangs directly on the initial root.
        assertEquals(space.rootDirectoryHash, rebase.newCommit.rootDirectory.ancestor)
        assertEquals(setOf(1, 2), rebase.removeDirectories.map { it.commitId }.toSet())
        // Both old commits are listed for removal: their directories and the file versions written
        // in commits 1 and 2.
        assertEquals(setOf(1, 2), rebase.removeFiles.map { it.commitId }.toSet())
    }
}
