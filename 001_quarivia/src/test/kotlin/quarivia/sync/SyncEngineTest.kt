package quarivia.sync

import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList

import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

import kotlinx.coroutines.runBlocking
import picocli.CommandLine

import quarivia.client.cli.SyncCommand
import quarivia.core.space.frontend.metadata.assembly.FileAttributes
import quarivia.core.space.model.SpaceLimits
import quarivia.sync.filestate.RdsFileStateStore
import quarivia.sync.io.SpaceTransactionFileOps
import quarivia.testutil.MemoryAppContext

class SyncEngineTest {
    private val ctx = MemoryAppContext().install()
    private val space = runBlocking { ctx.spaceFrontendService.createSpace(encrypted = true, versioned = true) }
    private val dir = Files.createTempDirectory("sync-local")
    private val tmp = Files.createTempDirectory("sync-tmp")
    private val events = CopyOnWriteArrayList<SyncEngineEvent>()
    private var engine: SyncEngine? = null

    @AfterTest
    fun close() {
        engine?.setEnabled(false)
        ctx.close()
    }

    // Like RunCommand: one engine per listed sync connection, here with a small file size limit
    private fun start() {
        val sc = runBlocking { ctx.syncConnectionManager.listAndCheckSyncConnections() }.single()
        engine?.setEnabled(false)
        engine = SyncEngine(ctx.db, { events.add(it) }, ctx.spaceFrontendService, sc, SpaceLimits(maxFileSize = 100)).apply { setEnabled(true) }
    }

    // Waits until [cond] holds and the engine has stayed idle for a moment (late watch events start another sync)
    private fun await(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        var since = Long.MAX_VALUE
        while (System.currentTimeMillis() - since < 300) {
            check(System.currentTimeMillis() < end) { "Timed out: $what" }
            since = if (cond() && engine!!.isIdle()) minOf(since, System.currentTimeMillis()) else Long.MAX_VALUE
            Thread.sleep(50)
        }
    }

    private fun sync(vararg args: String) = assertEquals(0, CommandLine(SyncCommand()).execute(*args))
    private fun tx() = runBlocking { ctx.spaceFrontendService.startTransaction(space.id) }
    private fun local(path: String) = dir.resolve(path).takeIf { it.exists() }?.readText()
    private fun write(path: String, text: String) = dir.resolve(path).also { Files.createDirectories(it.parent) }.writeText(text)

    private fun backup(name: String) = Files.list(dir).use { s -> s.filter { it.fileName.toString().startsWith("$name (backup from ") }.findFirst() }
        .orElse(null)?.also { assertTrue(it.fileName.toString().endsWith(".txt")) }?.readText()

    private fun remote(path: String): String? = runBlocking {
        val file = Files.createTempFile(tmp, "r", "")
        Files.delete(file)
        with(SpaceTransactionFileOps) { tx().downloadFile("docs/$path", file) { _, _ -> } }?.let { file.readText() }
    }

    private fun putRemote(path: String, text: String): Unit = runBlocking {
        val file = Files.createTempFile(tmp, "p", "").apply { writeText(text) }
        with(SpaceTransactionFileOps) { tx().uploadFile(file, "docs/$path") }
    }

    @Test
    fun `run keeps the local dir and the space in two-way sync`() {
        write("a.txt", "A")
        write(".hidden", "H")
        write("sub/x.tmp", "T")
        write("big.bin", "B".repeat(200))
        write("both.txt", "local")
        sync("add", "-l", "$dir", "-r", "docs")
        putRemote("r.txt", "R")
        putRemote("sub/c.txt", "C")
        putRemote("both.txt", "remote")
        start()
        await("first sync") { remote("a.txt") == "A" && local("r.txt") == "R" && local("sub/c.txt") == "C" && backup("both") == "local" }
        assertEquals("remote", local("both.txt"))

        write("a.txt", "A2")
        await("local change") { remote("a.txt") == "A2" }
        Files.move(dir.resolve("a.txt"), dir.resolve("b.txt"))
        await("local move") { remote("b.txt") == "A2" && remote("a.txt") == null }
        assertTrue(events.any { it == SyncEngineEvent(SyncEngineAction.MOVED, "a.txt", "b.txt") })
        Files.delete(dir.resolve("b.txt"))
        await("local delete") { remote("b.txt") == null }

        putRemote("r.txt", "R2")
        runBlocking { tx().moveFile("docs/sub/c.txt", "docs/d.txt") }
        engine!!.requestSync()
        await("remote change and move") { local("r.txt") == "R2" && local("d.txt") == "C" && local("sub/c.txt") == null }
        runBlocking { tx().deleteFile("docs/r.txt") }
        engine!!.requestSync()
        await("remote delete") { local("r.txt") == null }

        // Both sides change d.txt: the remote version wins, the local one is kept as a backup
        putRemote("d.txt", "remote")
        write("d.txt", "local")
        await("conflict") { local("d.txt") == "remote" && backup("d") == "local" }
        assertEquals("remote", remote("d.txt"))

        // Left out by the selection or the size limit
        assertNull(remote(".hidden"))
        assertNull(remote("sub/x.tmp"))
        assertNull(remote("big.bin"))
        assertEquals("T", local("sub/x.tmp"))
    }

    @Test
    fun `after sync reset files deleted remotely are uploaded again and missing ones downloaded`() {
        write("a.txt", "A")
        sync("add", "-l", "$dir", "-r", "docs")
        start()
        await("first sync") { remote("a.txt") == "A" }
        engine!!.setEnabled(false)

        runBlocking { tx().deleteFile("docs/a.txt") }
        putRemote("n.txt", "N")
        sync("reset", "-l", "$dir")
        start()
        await("sync after reset") { remote("a.txt") == "A" && local("n.txt") == "N" }
    }

    @Test
    fun `a deep listing of the stored file states reaches nested files, from the root too`() {
        val store = RdsFileStateStore(ctx.db, 1)
        listOf("a.txt", "sub/b.txt", "sub/deep/c.txt", "subway/d.txt").forEach { store.insertOrUpdate(it, "h", "c", FileAttributes(0, 1, null, null)) }
        val deep = { dir: String -> store.findFilesByDirectory(dir, true).map { it.toPath() }.sorted() }
        assertEquals(listOf("a.txt", "sub/b.txt", "sub/deep/c.txt", "subway/d.txt"), deep(""))
        assertEquals(listOf("sub/b.txt", "sub/deep/c.txt"), deep("sub"))
    }
}
