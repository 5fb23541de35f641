/*
 * Builds the process-wide AppContext that the CLI commands read. Application properties decide
 * between a cloud context and a community (SSH-backed) context. In community mode it loads the
 * stored client config, or asks for one on the console on first start. It also builds the build
 * and user-agent strings used for logging and version output, with OS, architecture and JVM
 * details read from system properties and the Linux os-release file.
 */
package quarivia.client.util

import java.net.InetAddress
import java.nio.file.Files
import java.nio.file.Path
import java.util.Properties

import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json

import org.slf4j.Logger
import org.slf4j.LoggerFactory

import quarivia.backend.ssh.SshObjectStore
import quarivia.buildInfo
import quarivia.client.cli.InteractionUtil
import quarivia.context.AppContext
import quarivia.context.AppDataFolder
import quarivia.context.BackendType
import quarivia.context.CloudAppContext
import quarivia.context.CommunityAppContext
import quarivia.context.Database
import quarivia.context.config.ApplicationProperties
import quarivia.context.config.community.ClientConfig
import quarivia.context.config.community.CommunitySetting
import quarivia.context.config.community.SshConfig
import quarivia.context.config.setting.SettingEntity

object ClientInitUtil {

    private val log: Logger = LoggerFactory.getLogger(this::class.java.name)

    /**
     * Set only by createAppContext. Reading it before that call throws
     * UninitializedPropertyAccessException, so commands such as sync remove depend on it having
     * run first.
     */
    lateinit var appContext: AppContext
        private set

    fun createAppContext(): AppContext {
        clientInfos.forEach { log.debug(it) }

        // Turns on coroutine debug mode for the whole process, which adds coroutine names to
        // thread names.
        System.setProperty("kotlinx.coroutines.debug", "on")

        // Use a fixed process id for netty
        System.setProperty("io.netty.processId", "0")

        val applicationProperties = ApplicationProperties()

        val appDataFolder = AppDataFolder.instance
        val db = Database(appDataFolder.dbDir)

        // A missing backend type falls back to CLOUD; any other value takes the community branch.
        val backendType = applicationProperties.backendType ?: BackendType.CLOUD
        appContext =
                if (backendType == BackendType.CLOUD) CloudAppContext(appDataFolder, db, applicationProperties)
                else {
                    // Uses the stored community config when the database has one; otherwise it
                    // asks on the console and saves a new one.
                    val config = ClientConfig.loadFromDb(db) ?: configureCommunity(db)
                    CommunityAppContext(appDataFolder, config, db, applicationProperties)
                }

        // Refuses to start if the saved login credentials belong to the built-in QA account. When
        // no credentials are stored, the check is skipped.
        runBlocking {
            appContext.credentialStore.getLoginCredentialsOrNull()?.let {
                if (it.email == "qa.bot@vendor.example") {
                    throw Exception("Running with test user. Probably not what you want")
                }
            }
        }

        return appContext
    }

    // First start in FTP mode: asks for the client name and the SSH settings, self-tests them and stores the config
    private fun configureCommunity(db: Database): ClientConfig {
        // The suggested name drops non-word characters and keeps at most 16, so the host
        // my-laptop.local becomes mylaptoplocal.
        val clientId = InteractionUtil.askClientName(getHostname().replace(Regex("\\W"), "").take(16))
        // A failed self-test prints the error and asks for every SSH field again, not only the one
        // that failed.
        while (true) {
            val sshConfig = SshConfig(
                    host = InteractionUtil.askForString("SSH host"),
                    port = InteractionUtil.askForInt("SSH port", 22),
                    user = InteractionUtil.askForString("SSH user", System.getProperty("user.name")),
                    keyfile = InteractionUtil.askForString("SSH private key file", valid = { Files.isRegularFile(Path.of(it)) }),
                    remoteDir = InteractionUtil.askForString("Remote directory (empty: home directory)", valid = { true }),
            )
            try {
                SshObjectStore(sshConfig).selfTest()
            } catch (e: Exception) {
                println("SSH self-test failed: $e")
                continue
            }
            val config = ClientConfig(clientId, sshConfig, null)
            // Saved as JSON under the COMMUNITY_CONFIG setting inside a transaction, so a config
            // is stored only after its self-test passes.
            db.transaction { SettingEntity.store(CommunitySetting.COMMUNITY_CONFIG.name, Json.encodeToString(ClientConfig.serializer(), config)) }
            return config
        }
    }

    /**
     * Rebuilt on every read, while the user-agent part inside it is computed once through lazy.
     */
    val clientInfos: List<String>
        get() {
            return listOf(
                    "Build: ${buildInfo.describe()}",
                    "User agent: $userAgent",
            )
        }

    fun getHostname(): String {
        return InetAddress.getLocalHost().hostName
    }


    val userAgent: String by lazy {
        "JVM; ${getOsInfo()}; ${getOsArch()}; ${getJvmInfo()}"
    }

    internal fun getOsInfo(): String {
        // Read the OS name from the release file on Linux
        val linuxOsReleaseFile: Path = Path.of("/etc/os-release")
        if (Files.exists(linuxOsReleaseFile)) {
            val osRelease = Properties()
            Files.newInputStream(linuxOsReleaseFile).use { osRelease.load(it) }
            // PRETTY_NAME takes priority over NAME. Properties keeps the shell quotes, so a value
            // like "Example OS 1" is trimmed to Example OS 1.
            val name = osRelease["PRETTY_NAME"]?.toString() ?: osRelease["NAME"]?.toString()
            if (name != null) return name.trim('"', ' ')
        }

        // Used off Linux, or when os-release has neither name key.
        return "${System.getProperty("os.name")} ${System.getProperty("os.version")}"
    }

    internal fun getOsArch(): String {
        return System.getProperty("os.arch")
    }

    internal fun getJvmInfo(): String {
        return "%s %s".format(
                System.getProperty("java.vm.name"),
                System.getProperty("java.vm.version"),
        )
    }
}
