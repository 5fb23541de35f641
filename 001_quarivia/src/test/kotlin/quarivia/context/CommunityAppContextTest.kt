package quarivia.context

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Path
import java.security.KeyPairGenerator
import java.util.Base64

import kotlin.io.path.readBytes
import kotlin.io.path.writeBytes
import kotlin.io.path.writeText
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.fail

import kotlinx.coroutines.runBlocking

import org.apache.sshd.common.config.keys.KeyUtils
import org.apache.sshd.scp.server.ScpCommandFactory
import org.apache.sshd.server.SshServer
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider
import org.apache.sshd.server.shell.ProcessShellFactory

import quarivia.client.util.ClientInitUtil
import quarivia.context.config.ApplicationProperties
import quarivia.context.config.community.ClientConfig
import quarivia.context.config.community.SshConfig
import quarivia.core.space.model.SpaceLimits
import quarivia.sync.SyncEngine

/** FTP mode over a real SSH server on loopback (MINA SSHD running `/bin/sh -c` and SCP) */
class CommunityAppContextTest {
    private val tmp = Files.createTempDirectory("quarivia-ftp")
    private val remoteDir = Files.createDirectories(tmp.resolve("remote")).toString()
    private val key = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
    private val server = SshServer.setUpDefaultServer().apply {
        host = "127.0.0.1"
        port = 0
        keyPairProvider = SimpleGeneratorHostKeyProvider()
        setPublickeyAuthenticator { _, k, _ -> KeyUtils.compareKeys(k, key.public) }
        commandFactory = ScpCommandFactory.Builder()
            .withDelegate { ch, cmd -> ProcessShellFactory(cmd, "/bin/sh", "-c", cmd).createShell(ch) }.build()
        start()
    }
    private val keyFile = writeKey("id", key.private.encoded)
    private val sshConfig = SshConfig("127.0.0.1", server.port, "quarivia", keyFile, remoteDir)
    private val contexts = mutableListOf<AppContext>()

    @AfterTest
    fun stop() {
        contexts.forEach { it.close() }
        server.stop(true)
    }

    private fun writeKey(name: String, pkcs8: ByteArray) = tmp.resolve(name).apply {
        writeText("-----BEGIN PRIVATE KEY-----\n${Base64.getMimeEncoder().encodeToString(pkcs8)}\n-----END PRIVATE KEY-----\n")
    }.toString()

    private fun appDir(name: String): Path = Files.createDirectories(tmp.resolve(name)).also {
        AppDataFolder.instance = AppDataFolder(it)
        it.resolve("application.properties").writeText("backend_type=FTP\n")
    }

    @Test
    fun `first start asks for the ssh settings, asks again when the self-test fails and stores the config`() {
        appDir("app")
        val otherKey = writeKey("other", KeyPairGenerator.getInstance("RSA").generateKeyPair().private.encoded)
        val answers = "c1\n127.0.0.1\n${server.port}\nbob\nnokey\n$otherKey\n$remoteDir\n" +
                "127.0.0.1\n${server.port}\nbob\n$keyFile\n$remoteDir\n"
        val out = ByteArrayOutputStream()
        val (stdin, stdout) = System.`in` to System.out
        System.setIn(ByteArrayInputStream(answers.toByteArray()))
        System.setOut(PrintStream(out, true))
        val ctx = try { ClientInitUtil.createAppContext() } finally { System.setIn(stdin); System.setOut(stdout) }
        contexts += ctx

        assertIs<CommunityAppContext>(ctx)
        assertContains(out.toString(), "SSH private key file: Please enter valid input")
        assertEquals(1, out.toString().split("SSH self-test failed").size - 1)
        assertEquals(ClientConfig("c1", sshConfig.copy(user = "bob"), null), ClientConfig.loadFromDb(ctx.db))
    }

    @Test
    fun `run uploads a folder over ssh and a second client downloads it`() = runBlocking {
        fun context(name: String) = appDir(name).let {
            CommunityAppContext(AppDataFolder.instance, ClientConfig(name, sshConfig, null), Database(it.resolve("db")), ApplicationProperties())
        }.also { contexts += it }
        // as RunCommand starts them
        suspend fun AppContext.run(local: Path, spaceId: Int) = SyncEngine(db, spaceFrontendService = spaceFrontendService,
            syncConnection = syncConnectionManager.createSyncConnection(local, "", "+**", spaceId),
            limits = sessionStore.getSessionOrNull()?.limits?.space ?: SpaceLimits.default).apply { setEnabled(true) }
        fun waitFor(check: () -> Boolean) {
            val end = System.currentTimeMillis() + 60_000
            while (!check()) if (System.currentTimeMillis() > end) fail("timed out") else Thread.sleep(100)
        }

        val a = context("a")
        val space = a.spaceFrontendService.createSpace(true, true)
        val local1 = Files.createDirectories(tmp.resolve("local1/sub")).parent
        local1.resolve("sub/b.bin").writeBytes(ByteArray(300_000) { (it * 31).toByte() })
        local1.resolve("a.txt").writeText("hello ssh")
        val upload = a.run(local1, space.id)
        val content = Path.of(remoteDir, "space", "${space.id}", "content").toFile()
        waitFor { content.list()?.size == 2 && upload.isIdle() }
        upload.setEnabled(false)

        // the second client uses the same SSH settings and the space key carried over from the first
        val b = context("b")
        tmp.resolve("a/key").toFile().copyRecursively(tmp.resolve("b/key").toFile())
        val local2 = Files.createDirectories(tmp.resolve("local2"))
        val download = b.run(local2, space.id)
        val files = listOf("a.txt", "sub/b.bin")
        waitFor { files.all { Files.isRegularFile(local2.resolve(it)) } && download.isIdle() }
        download.setEnabled(false)
        files.forEach { assertEquals(local1.resolve(it).readBytes().toList(), local2.resolve(it).readBytes().toList()) }
    }
}
