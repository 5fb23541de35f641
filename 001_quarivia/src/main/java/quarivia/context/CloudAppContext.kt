/*
 * Builds the cloud-mode application context, in which user management, space metadata and key
 * storage go to a remote backend over RPC, and space content goes through an S3 content backend.
 * Most clients share one lazily created rpcService, which reads the current session's JWT at call
 * time and forwards API state events to apiStateEventBus. The session store, user management and
 * the RPC service refer to each other only through lazy delegates and lambdas. A companion factory
 * builds a context over a given directory for tests.
 */
package quarivia.context

import java.nio.file.Path
import java.security.PrivateKey
import java.security.PublicKey

import org.slf4j.Logger
import org.slf4j.LoggerFactory

import quarivia.backend.aws.AwsCredentialsService
import quarivia.backend.cloud.CloudKeyStoreBackend
import quarivia.backend.http.JvmS3SpaceContentBackend
import quarivia.client.util.ClientInitUtil
import quarivia.context.config.ApplicationProperties
import quarivia.core.jvm.util.rpc.JvmRpcService
import quarivia.core.space.backend.SpaceBackendRpcClient
import quarivia.core.space.backend.api.SpaceBackend
import quarivia.core.space.content.SpaceContentBackend
import quarivia.core.space.keystore.CachedSpaceKeyStore
import quarivia.core.space.keystore.SpaceKeyStore
import quarivia.core.user.backend.UserMgmtBackendRpcClient
import quarivia.idp.session.SessionStore
import quarivia.idp.session.UserMgmtFrontend
import quarivia.storage.keymanagement.JvmKeyFactory
import quarivia.storage.keymanagement.JvmKeyWrapping
import quarivia.storage.keymanagement.JvmPasswordHasher
import quarivia.storage.keymanagement.keystorage.CloudSpaceKeyStore

class CloudAppContext(appDataDir: AppDataFolder, db: Database, applicationProperties: ApplicationProperties) : AppContext(appDataDir, db, applicationProperties) {

    /**
     * Declared before the init block so that it is already set when the block logs, since Kotlin
     * runs property initializers and init blocks in declaration order.
     */
    private val log: Logger = LoggerFactory.getLogger(javaClass)

    init {
        log.debug("Creating app context, using app data folder ${appDataDir.dir}")
    }

    /**
     * The first access happens during construction, because userMgmtBackend and
     * persistingSpaceBackend below read this property eagerly. The token lambda reads sessionStore
     * only when a call is made, not when the service is built.
     */
    private val rpcService by lazy {
        val backendEndpoint = applicationProperties.backendApiEndpoint
        log.debug("Using backend $backendEndpoint (environment: ${applicationProperties.environmentName})")
        JvmRpcService(
                backendEndpoint,
                ClientInitUtil.userAgent,
                { sessionStore.getSession().jwtToken },
                { apiStateEventBus.emit(it) })
    }

    /**
     * The bound reference evaluates userManagement as soon as this store is created, which is
     * possible because userManagement does not need sessionStore itself.
     */
    override val sessionStore: SessionStore by lazy { SessionStore(userManagement::refreshSessionToken) }

    override val userManagement: UserMgmtFrontend<PublicKey, PrivateKey> by lazy {
        // backend for calls made without a session token
        val anonymousUserBackend = UserMgmtBackendRpcClient(
                JvmRpcService(
                    applicationProperties.backendApiEndpoint,
                    ClientInitUtil.userAgent,
                    { null },
                    { apiStateEventBus.emit(it) }))
        // userMgmtBackend sends the session token and anonymousUserBackend sends none, so the
        // frontend has a client for each kind of call.
        UserMgmtFrontend(
                credentialStore,
                userMgmtBackend,
                anonymousUserBackend,
                JvmKeyFactory(),
                keyWrapping,
                JvmPasswordHasher())
    }

    /**
     * Puts the RPC-backed cloud key store and localKeyStorage together in a CachedSpaceKeyStore.
     */
    override val keyStorage: SpaceKeyStore by lazy {
        CachedSpaceKeyStore(
                CloudSpaceKeyStore(
                        CloudKeyStoreBackend(rpcService),
                        credentialStore,
                        JvmKeyWrapping()
                ),
                localKeyStorage
        )
    }

    internal val userMgmtBackend = UserMgmtBackendRpcClient(rpcService)

    /**
     * Must stay below userMgmtBackend, because eager properties initialize from top to bottom and
     * this one reads it.
     */
    private val awsCredentialsService = AwsCredentialsService(userMgmtBackend)

    override val persistingSpaceBackend: SpaceBackend = SpaceBackendRpcClient(rpcService)

    override val persistingSpaceContentBackend: SpaceContentBackend = JvmS3SpaceContentBackend(awsCredentialsService)

    companion object {
        fun createForTesting(appDir: Path): CloudAppContext {
            // Replaces the process-wide AppDataFolder.instance, so any later code that reads it
            // sees the test directory.
            AppDataFolder.instance = AppDataFolder(appDir) // override default app dir

            val applicationProperties = ApplicationProperties()
            // The check runs before any database is opened, so this factory never builds a context
            // for the dotcom environment.
            if (applicationProperties.environmentName == "dotcom") {
                // testing against prod not allowed
                throw IllegalStateException("testing against prod is not allowed")
            }

            val db = Database(AppDataFolder.instance.dbDir)

            return CloudAppContext(AppDataFolder.instance, db, applicationProperties)
        }
    }

}
