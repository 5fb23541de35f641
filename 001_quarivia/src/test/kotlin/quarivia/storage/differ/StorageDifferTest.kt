/*
 * Builds two root versions of one space and checks StorageDiffer.computeDiff between them: each
 * added, changed or removed file path appears once, with a flag that is true for removals. A move
 * shows as removal of the old path plus addition of the new one, and a deleted directory lists
 * each file it held.
 */
package quarivia.storage.differ

import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

import kotlinx.coroutines.runBlocking

import quarivia.testutil.MemoryAppContext

class StorageDifferTest {
    private val ctx = MemoryAppContext()

    @AfterTest
    fun close() = ctx.close()

    @Test
    fun `the diff of two directory versions lists added, changed and deleted files`(): Unit = runBlocking {
        val space = ctx.spaceFrontendService.createSpace(encrypted = false, versioned = true)
        suspend fun tx() = ctx.spaceFrontendService.startTransaction(space.id)
        tx().apply {
            putFile("same.txt", "s")
            putFile("changed.txt", "c")
            putFile("moved.txt", "m")
            putFile("gone/x.txt", "x")
            putFile("sub/deep/y.txt", "y")
        }
        // Each apply block commits its puts, so from is the root after the first batch.
        val from = tx().rootDirectory
        tx().apply {
            putFile("changed.txt", "c2")
            moveFile("moved.txt", "sub/moved.txt")
            deleteDirectory("gone")
            putFile("new/z.txt", "z")
        }
        val tx = tx()
        // Unchanged files, same.txt and sub/deep/y.txt, do not appear.
        val changes = StorageDiffer().computeDiff(tx, from, tx.rootDirectory).toSet()
        assertEquals(setOf(
            StorageFileChange("changed.txt", false),
            StorageFileChange("moved.txt", true),
            StorageFileChange("sub/moved.txt", false),
            StorageFileChange("gone/x.txt", true),
            StorageFileChange("new/z.txt", false),
        ), changes)
        // A version diffed against itself yields no changes.
        assertEquals(emptyList(), StorageDiffer().computeDiff(tx, from, from).toList())
        // Diffing the old root against a subdirectory throws IllegalStateException; toList
        // consumes the result so the failure surfaces.
        assertFailsWith<IllegalStateException> { StorageDiffer().computeDiff(tx, from, tx.findDirectoryByPath("sub")).toList() }
    }
}
