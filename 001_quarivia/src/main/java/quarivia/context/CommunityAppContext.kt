/*
 * Builds a single-user application context that keeps space metadata and content in an object
 * store reached over SSH, using the SSH settings from ClientConfig. One SshObjectStore instance
 * fills every store role below. One metadata repository is shared by the content manager and the
 * space backend. Keys stay in the local key store, and the session store supplies no session.
 */
package quarivia.context

import java.security.PrivateKey
import java.security.PublicKey

import quarivia.backend.ssh.SshObjectStore
import quarivia.client.util.ClientInitUtil
import quarivia.context.analytics.Analytics
import quarivia.context.analytics.AnalyticsCollector
import quarivia.context.config.ApplicationProperties
import quarivia.context.config.community.ClientConfig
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
 * App context that persists data via ssh.
 *
 * Users can configure a ssh endpoint and use ssh to persist data to an [quarivia.core.objectstore.ObjectStore].
 */
class CommunityAppContext(appDataDir: AppDataFolder, config: ClientConfig, db: Database, applicationProperties: ApplicationProperties) : AppContext(appDataDir, db, applicationProperties) {

    init {
        // Replaces the global analytics collector each time a context is constructed, using the
        // configured client id and this context's database.
        Analytics.collector = AnalyticsCollector(config.clientId, db)
    }

    /**
     * The single user id this context gives to UserOwnedSpacesAuthorizer.
     */
    private val userId: Int = 0 // Default user for single user use-case
    /**
     * The local hostname names this client in ObjectStoreSpaceRepository.
     */
    private val clientName = ClientInitUtil.getHostname()

    private val objectStore = SshObjectStore(config.sshConfig)
    /**
     * Shared by the content manager and the space backend below, so both work on the same
     * repository instance.
     */
    private val metadataRepository = ObjectStoreMetadataRepository(objectStore)

    /**
     * No remote key store exists in this mode, so the local store is used directly.
     */
    override val keyStorage: SpaceKeyStore = localKeyStorage

    override val persistingSpaceBackend: SpaceBackend = PersistingSpaceBackend(
            authorizer = UserOwnedSpacesAuthorizer(userId),
            contentManager = DefaultContentManager(objectStore, metadataRepository, objectStore),
            metadataRepository = metadataRepository,
            spaceRepository = ObjectStoreSpaceRepository(clientName, objectStore, 500))

    /**
     * objectStore fills both constructor roles here, just as it fills all three in
     * DefaultContentManager.
     */
    override val persistingSpaceContentBackend: SpaceContentBackend = ObjectStoreSpaceContentBackend(objectStore, objectStore)

    // No user session in this mode; callers fall back to SpaceLimits.default
    override val sessionStore: SessionStore = SessionStore { null }

    override val userManagement: UserMgmtFrontend<PublicKey, PrivateKey>
        get() {
            TODO("Not yet implemented")
        }

}
