package quarivia.testutil

import java.nio.file.Files
import java.nio.file.Path
import java.security.PrivateKey
import java.security.PublicKey

import quarivia.client.util.ClientInitUtil
import quarivia.context.AppContext
import quarivia.context.AppDataFolder
import quarivia.context.Database
import quarivia.context.config.ApplicationProperties
import quarivia.core.space.backend.api.SpaceBackend
import quarivia.core.space.backend.authorizer.UserOwnedSpacesAuthorizer
import quarivia.core.space.backend.metadata.repository.ObjectStoreMetadataRepository
import quarivia.core.space.backend.metadata.repository.ObjectStoreSpaceRepository
import quarivia.core.space.content.ObjectStoreSpaceContentBackend
import quarivia.core.space.content.SpaceContentBackend
import quarivia.core.space.keystore.SpaceKeyStore
import quarivia.core.space.persistence.PersistingSpaceBackend
import quarivia.core.space.persistence.content.DefaultContentManager
import quarivia.idp.session.SessionStore
import quarivia.idp.session.UserMgmtFrontend

/**
 * An [AppContext] joined like [quarivia.context.CommunityAppContext], over a [MemoryObjectStore] instead of ssh,
 * in a temporary data folder. [install] makes it the context the CLI commands use.
 */
class MemoryAppContext(dir: Path = Files.createTempDirectory("quarivia")) :
    AppContext(AppDataFolder(dir).also { AppDataFolder.instance = it }, Database(dir.resolve("db")), ApplicationProperties()) {

    val objectStore = MemoryObjectStore()
    val metadataRepository = ObjectStoreMetadataRepository(objectStore)

    override val keyStorage: SpaceKeyStore = localKeyStorage

    override val persistingSpaceBackend: SpaceBackend = PersistingSpaceBackend(
        authorizer = UserOwnedSpacesAuthorizer(0),
        contentManager = DefaultContentManager(objectStore, metadataRepository, objectStore),
        metadataRepository = metadataRepository,
        spaceRepository = ObjectStoreSpaceRepository("test", objectStore, 1))

    override val persistingSpaceContentBackend: SpaceContentBackend = ObjectStoreSpaceContentBackend(objectStore, objectStore)

    override val sessionStore: SessionStore = SessionStore { null }

    override val userManagement: UserMgmtFrontend<PublicKey, PrivateKey>
        get() = throw UnsupportedOperationException("No user management in this context")

    fun install() = apply {
        ClientInitUtil::class.java.getDeclaredField("appContext").apply { isAccessible = true }.set(null, this)
    }
}
