package quarivia.client.cli

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files

import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

import kotlinx.coroutines.runBlocking
import picocli.CommandLine

import quarivia.testutil.MemoryAppContext

class SyncCommandsTest {
    private val ctx = MemoryAppContext().install()
    private val dir = Files.createTempDirectory("sync-cli")

    @AfterTest
    fun close() = ctx.close()

    // The command's own output lines, without log lines
    private fun sync(vararg args: String): List<String> {
        val out = ByteArrayOutputStream()
        val stdout = System.out
        System.setOut(PrintStream(out, true))
        try {
            assertEquals(0, CommandLine(SyncCommand()).execute(*args))
        } finally {
            System.setOut(stdout)
        }
        return out.toString().lines().filterNot { it.isEmpty() || it.matches(Regex("""\d{4}-\d\d-\d\d .*""")) }
    }

    // What ClientCli prints for a failed command
    private fun syncError(vararg args: String): String {
        var error: Exception? = null
        assertEquals(1, CommandLine(SyncCommand()).setExecutionExceptionHandler { ex, _, _ -> error = ex; 1 }.execute(*args))
        return "$error"
    }

    private fun space() = runBlocking { ctx.spaceFrontendService.createSpace(encrypted = true, versioned = true) }

    @Test
    fun `sync add, list, modify and remove a sync connection`() {
        assertEquals(listOf("No sync connections exist."), sync("list"))
        space()
        val space = space()
        val local = dir.resolve("a")
        sync("add", "-l", "$local", "-r", "docs", "--selection", "+**,-*.log", "-s", "${space.id}")
        assertTrue(Files.isDirectory(local))
        assertNotNull(runBlocking { ctx.spaceFrontendService.startTransaction(space.id).findDirectoryByPathOrNull("docs") })
        assertEquals(listOf("Sync connection ID: 1", "  local dir: $local", "  remote: space://${space.id}/docs", "  selection: +**,-*.log"), sync("list"))

        val moved = dir.resolve("b")
        sync("modify", "--id", "1", "--local-path", "$moved", "--selection", "+**")
        val sc = runBlocking { ctx.syncConnectionManager.load(1) }!!
        assertEquals(moved, sc.localDir)
        assertEquals("+**", sc.selection)

        sync("remove", "-l", "$moved")
        assertEquals(listOf("No sync connections exist."), sync("list"))
    }

    @Test
    fun `sync errors reach the user as a message`() {
        space()
        sync("add", "-l", "$dir")
        assertEquals("java.lang.IllegalArgumentException: Cannot create a sync connection within already synced directory $dir",
            syncError("add", "-l", "${dir.resolve("sub")}"))
        assertTrue(syncError("modify", "--id", "99", "--selection", "+**").endsWith("Sync connection 99 not found"))
        assertEquals("java.lang.IllegalArgumentException: A sync connection for local path ${dir.resolveSibling("none")} does not exist",
            syncError("remove", "-l", "${dir.resolveSibling("none")}"))
    }
}
