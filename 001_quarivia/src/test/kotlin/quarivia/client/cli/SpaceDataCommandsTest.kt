package quarivia.client.cli

import java.io.ByteArrayOutputStream
import java.io.PrintStream

import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

import kotlinx.coroutines.runBlocking
import picocli.CommandLine

import quarivia.testutil.MemoryAppContext

/** The `space` and `data` CLI jobs over an app context joined like the community one, kept in memory. */
class SpaceDataCommandsTest {
    private val ctx = MemoryAppContext().install()
    private val service = ctx.spaceFrontendService

    @AfterTest
    fun close() = ctx.close()

    // the command's own output lines, without the log lines
    private fun run(command: Any, vararg args: String): List<String> {
        val out = ByteArrayOutputStream()
        val stdout = System.out
        System.setOut(PrintStream(out, true))
        try {
            assertEquals(0, CommandLine(command).execute(*args))
        } finally {
            System.setOut(stdout)
        }
        return out.toString().lines().filterNot { it.isEmpty() || it.matches(Regex("""\d{4}-\d\d-\d\d .*""")) }
    }

    @Test
    fun `space add creates an encrypted versioned space by default, plain and unversioned on request`() = runBlocking {
        run(SpaceCommand(), "add")
        run(SpaceCommand(), "add", "--encrypted=false", "--versioned=false")
        val (secret, plain) = service.listSpaces()
        assertTrue(secret.encrypted && secret.versioned)
        assertFalse(plain.encrypted || plain.versioned)
        // the stored root of the encrypted space is unreadable without the key kept locally
        assertTrue(ctx.metadataRepository.loadDirectory(secret.id, secret.rootDirectoryHash).payload.encrypted)
        assertNotNull(ctx.keyStorage.loadKeyOrNull(secret.id, 0))
        assertFalse(ctx.metadataRepository.loadDirectory(plain.id, plain.rootDirectoryHash).payload.encrypted)
        assertEquals("", service.startTransaction(secret).rootDirectory.name)
    }

    @Test
    fun `space list prints every space or that none exists`() = runBlocking {
        assertEquals(listOf("No spaces exist."), run(SpaceCommand(), "list"))
        val first = service.createSpace(encrypted = true, versioned = true)
        service.startTransaction(first).putFile("a.txt", "a")
        service.createSpace(encrypted = false, versioned = true)
        val lines = run(SpaceCommand(), "list")
        assertEquals(listOf("Space ID: 1", "  commitId: 1", "Space ID: 2", "  commitId: 0"), lines.filterNot { "rootDirectoryHash" in it })
        assertEquals("  rootDirectoryHash: ${service.loadSpace(1).rootDirectoryHash}", lines[2])
    }

    @Test
    fun `data list shows directories then files with sizes in K and M`() = runBlocking {
        val tx = service.startTransaction(service.createSpace(encrypted = true, versioned = true))
        tx.putFile("b.txt", "x".repeat(3000))
        tx.putFile("a.txt", "hello")
        tx.putDirectory("zdir")
        tx.putFile("docs/big.bin", "y".repeat(2 * 1024 * 1024 + 1))
        tx.putDirectory("docs/sub")
        val list = { path: String -> run(DataCommand(), "list", path).map { it.replace(Regex("""\S+T\S+Z"""), "D").replace(Regex(" +"), " ") } }
        assertEquals(listOf("Directory listing of '' (space 1)", "drwx D docs", "drwx D zdir", "-r-- 5 D a.txt", "-r-- 2K D b.txt"), list(""))
        assertEquals(listOf("drwx D sub", "-r-- 2M D big.bin"), list("docs").drop(1))
        assertEquals("Path 'a.txt' is not a directory", run(DataCommand(), "list", "-s", "1", "a.txt").last())
    }

    @Test
    fun `data delete removes a file, and a directory when the path ends with a slash`() = runBlocking {
        val space = service.createSpace(encrypted = true, versioned = true)
        val tx = service.startTransaction(space)
        tx.putFile("docs/a.txt", "a")
        tx.putFile("docs/b.txt", "b")
        tx.putFile("top.txt", "t")
        run(DataCommand(), "delete", "docs/a.txt")
        var now = service.startTransaction(space)
        assertNull(now.findFileByPathOrNull("docs/a.txt"))
        assertNotNull(now.findFileByPathOrNull("docs/b.txt"))
        run(DataCommand(), "delete", "docs/")
        now = service.startTransaction(space)
        assertNull(now.findDirectoryByPathOrNull("docs"))
        assertEquals(listOf("top.txt"), now.rootDirectory.let { it.directories + it.files }.map { now.getFile(it).name })
        assertEquals(5, now.rootDirectory.commitId)
    }
}
