package quarivia.stubs

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import quarivia.client.cli.ConfigureCloudCommand
import quarivia.client.util.ClientInitUtil
import quarivia.context.AppContext
import quarivia.context.AppDataFolder
import quarivia.context.CloudAppContext
import quarivia.core.space.model.SpaceLimits
import quarivia.sync.SyncEngine
import quarivia.sync.SyncEngineAction
import quarivia.sync.SyncEngineEvent

// CLOUD mode against the stand-in backend, started in-process
class CloudModeTest {
    @TempDir
    lateinit var tmp: Path
    private lateinit var standIn: StandIn
    private val contexts = mutableListOf<AppContext>()

    @BeforeEach
    fun start() {
        standIn = StandIn(0, 0, tmp.resolve("standin")).start()
        System.setProperty("aws.endpointUrlS3", standIn.s3Endpoint)
        // S3Proxy does not take the SDK's default CRC32 trailer on PutObject
        System.setProperty("aws.requestChecksumCalculation", "WHEN_REQUIRED")
    }

    @AfterEach
    fun stop() {
        contexts.forEach { it.close() }
        standIn.stop()
    }

    private fun appDir(name: String): Path = Files.createDirectories(tmp.resolve(name)).also {
        Files.writeString(it.resolve("application.properties"), "backend_api_endpoint=${standIn.apiEndpoint}\nenvironment_name=test\n")
    }

    @Test
    fun `a synced folder is uploaded and a second app of the same user downloads it`() = runBlocking {
        val local1 = Files.createDirectories(tmp.resolve("local1"))
        Files.writeString(local1.resolve("a.txt"), "hello")
        val app1 = CloudAppContext.createForTesting(appDir("app1")).also { contexts += it }
        app1.userManagement.register("Ann", "Lee", "a@b.c", "secret", "", null)
        val space = app1.spaceFrontendService.createSpace(encrypted = true, versioned = true)
        app1.syncOnce(local1, space.id, SyncEngineAction.UPLOAD_DONE)

        val app2 = CloudAppContext.createForTesting(appDir("app2")).also { contexts += it }
        app2.userManagement.login("a@b.c", "secret")
        val local2 = tmp.resolve("local2")
        app2.syncOnce(local2, space.id, SyncEngineAction.DOWNLOAD_DONE)
        assertEquals("hello", Files.readString(local2.resolve("a.txt")))
    }

    // As `sync add` and `run` join them; runs until [action] happened and the sync completed
    private suspend fun AppContext.syncOnce(localDir: Path, spaceId: Int, action: SyncEngineAction) {
        val syncConnection = syncConnectionManager.createSyncConnection(localDir, "", "+**,-.**,-**/.**,-**/*.tmp", spaceId)
        val events = LinkedBlockingQueue<SyncEngineEvent>()
        val limits = sessionStore.getSessionOrNull()?.limits?.space ?: SpaceLimits.default
        val engine = SyncEngine(db, { events.put(it) }, spaceFrontendService, syncConnection, limits)
        engine.setEnabled(true)
        try {
            var seen = false
            while (true) {
                val event = events.poll(60, TimeUnit.SECONDS)!!
                assertNotEquals(SyncEngineAction.ERROR, event.action, event.toString())
                seen = seen || event.action == action
                if (seen && event.action == SyncEngineAction.SYNC_COMPLETED) break
            }
        } finally {
            engine.setEnabled(false)
        }
    }

    @Test
    fun `configure asks again after a wrong password and then saves the login`() {
        runBlocking { standIn.users.addUser("a@b.c", "secret") }
        AppDataFolder.instance = AppDataFolder(appDir("app"))
        contexts += ClientInitUtil.createAppContext()
        val out = ByteArrayOutputStream()
        val (stdin, stdout) = System.`in` to System.out
        System.setIn("a@b.c\nwrong\n\nsecret\n".byteInputStream())
        System.setOut(PrintStream(out, true))
        try {
            ConfigureCloudCommand().run()
        } finally {
            System.setIn(stdin)
            System.setOut(stdout)
        }
        val text = out.toString()
        assertContains(text, "Failed. quarivia.core.util.error.UnauthenticatedException")
        assertContains(text, "Email address [a@b.c]: ")
        assertTrue(text.trimEnd().endsWith("Configuration saved successfully!"), text)
        assertEquals("a@b.c", runBlocking { ClientInitUtil.appContext.credentialStore.getLoginCredentials().email })
    }
}
