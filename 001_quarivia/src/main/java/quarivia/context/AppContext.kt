/*
 * Builds the application's shared services around one data folder and one database: encryption,
 * key wrapping, credentials, local key storage, a metadata cache, space services and sync
 * managers. Subclasses supply the persisting backends, key storage, user management and session
 * store. The encrypting backends wrap those persisting backends with the same AES encryptor and
 * the abstract keyStorage. The space frontend service and both sync managers in turn build on
 * those backends. Closing the context closes only the database.
 */
package quarivia.context

import java.security.PrivateKey
import java.security.PublicKey

import kotlinx.coroutines.flow.MutableSharedFlow

import quarivia.createAesEncryptor
import quarivia.context.config.ApplicationProperties
import quarivia.context.config.ConfigurationException
import quarivia.core.encryption.aes.AesEncryptor
import quarivia.core.encryption.backend.EncryptingSpaceBackend
import quarivia.core.encryption.backend.EncryptingSpaceContentBackend
import quarivia.core.space.backend.api.SpaceBackend
import quarivia.core.space.content.SpaceContentBackend
import quarivia.core.space.frontend.SpaceFrontendService
import quarivia.core.space.keystore.CachedSpaceKeyStore
import quarivia.core.space.keystore.MemorySpaceKeyStore
import quarivia.core.space.keystore.SpaceKeyStore
import quarivia.core.util.rpc.ApiState
import quarivia.idp.session.JvmCredentialStore
import quarivia.idp.session.SessionStore
import quarivia.idp.session.UserMgmtFrontend
import quarivia.space.frontend.metadata.cache.H2MetadataCache
import quarivia.storage.keymanagement.JvmKeyWrapping
import quarivia.storage.keymanagement.keystorage.FilesystemSpaceKeyStore
import quarivia.sync.SyncEngineManager
import quarivia.sync.syncconnection.SyncConnectionManager

abstract class AppContext(
    val appDataDir: AppDataFolder,
    val db: Database,
    applicationProperties: ApplicationProperties
) : AutoCloseable {
    private val aesEncryptor : AesEncryptor = createAesEncryptor()
    val keyWrapping = JvmKeyWrapping()
    val credentialStore : JvmCredentialStore = JvmCredentialStore(aesEncryptor, keyWrapping, applicationProperties)
    /**
     * Combines a filesystem store under appDataDir.keyDir with an in-memory store.
     */
    val localKeyStorage = CachedSpaceKeyStore(FilesystemSpaceKeyStore(appDataDir.keyDir), MemorySpaceKeyStore())

    val apiStateEventBus : MutableSharedFlow<ApiState> = MutableSharedFlow()

    abstract val keyStorage : SpaceKeyStore
    abstract val persistingSpaceBackend : SpaceBackend
    abstract val persistingSpaceContentBackend: SpaceContentBackend
    /**
     * Lazy because it reads abstract members that a subclass initializes only after this
     * constructor finishes. Eager initialization here would see them unset.
     */
    private val spaceBackend : SpaceBackend by lazy { EncryptingSpaceBackend(aesEncryptor, persistingSpaceBackend, keyStorage) }
    val spaceContentBackend : SpaceContentBackend by lazy { EncryptingSpaceContentBackend(aesEncryptor, persistingSpaceContentBackend, keyStorage) }

    val metadataStore : H2MetadataCache = H2MetadataCache(db)
    /**
     * Lazy as well, since first access builds spaceBackend and spaceContentBackend, which depend
     * on subclass members.
     */
    val spaceFrontendService : SpaceFrontendService by lazy {
        SpaceFrontendService(metadataStore, spaceBackend, spaceContentBackend)
    }

    val syncConnectionManager : SyncConnectionManager by lazy { SyncConnectionManager(db, spaceFrontendService) }
    val syncEngineManager : SyncEngineManager by lazy { SyncEngineManager(db, spaceFrontendService) }
    abstract val userManagement : UserMgmtFrontend<PublicKey, PrivateKey>
    abstract val sessionStore : SessionStore

    /**
     * Services held by this context are not closed here, only the database.
     */
    override fun close() {
        db.close()
    }

    /**
     * Lets subclasses read a settings map by enum constant, looking up the constant's name. A
     * missing key throws ConfigurationException instead of returning null.
     */
    protected operator fun Map<String, String>.get(setting: Enum<*>) : String = this[setting.name] ?: throw ConfigurationException("Setting ${setting.name} not configured. Please run 'configure'.")
}
