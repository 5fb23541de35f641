/*
 * Keeps space keys in a cloud backend, encrypted for the logged-in user. Storing wraps the key
 * with the user's public key before sending it. Loading fetches the wrapped string and unwraps it
 * with the user's private key, so both calls need login credentials in the credentials store.
 */
package quarivia.storage.keymanagement.keystorage

import quarivia.backend.cloud.CloudKeyStoreBackend
import quarivia.core.keystore.backend.api.GetSpaceKeyRequest
import quarivia.core.keystore.backend.api.SetSpaceKeyRequest
import quarivia.core.space.keystore.SpaceKey
import quarivia.core.space.keystore.SpaceKeyStore
import quarivia.core.util.error.NotFoundException
import quarivia.idp.session.CredentialsStore
import quarivia.storage.keymanagement.KeyWrapping

class CloudSpaceKeyStore<PUBLIC_KEY, PRIVATE_KEY: Any>(
    private val cloudKeyStoreBackend: CloudKeyStoreBackend,
    private val credentialStore: CredentialsStore<PUBLIC_KEY, PRIVATE_KEY>,
    private val keyWrapping: KeyWrapping<PUBLIC_KEY, PRIVATE_KEY>
): SpaceKeyStore {
    override suspend fun loadKeyOrNull(spaceId: Int, spaceKeyId: Int): SpaceKey? {
        // A key missing on the backend becomes null instead of an error; other backend failures
        // still propagate.
        val getKeyResponse = try {
            cloudKeyStoreBackend.getKey(GetSpaceKeyRequest(spaceId, spaceKeyId))
        } catch (ignored: NotFoundException) {
            null
        }

        val privateKey = credentialStore.getLoginCredentials().privateKey
        return getKeyResponse?.let { keyWrapping.unwrapSpaceKey(privateKey, it.bytes) }
    }

    override suspend fun storeKey(spaceId: Int, spaceKey: SpaceKey) {
        // With no public key, this throws a generic Exception before anything is wrapped or sent.
        val publicKey = credentialStore.getLoginCredentials().publicKey ?: throw Exception("No public key set for user")
        val keyWrapped = keyWrapping.wrapSpaceKey(publicKey, spaceKey)
        cloudKeyStoreBackend.setKey(SetSpaceKeyRequest(spaceId, spaceKey.id, keyWrapped))
    }
}
