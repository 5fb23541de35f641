/*
 * Wraps another SpaceBackend so that directory and file metadata are encrypted before it is
 * written and decrypted after it is read, while every other call goes straight to the delegate.
 * Keys come from the SpaceKeyStore, looked up by space id and each item's keyId. A new encrypted
 * space gets a freshly generated key, which is stored only once the delegate has returned the new
 * space's id.
 */
package quarivia.core.encryption.backend

import quarivia.core.encryption.aes.AesEncryptor
import quarivia.core.space.backend.api.CreateSpaceRequest
import quarivia.core.space.backend.api.CreateSpaceResponse
import quarivia.core.space.backend.api.LoadMetadataByCommitRequest
import quarivia.core.space.backend.api.LoadMetadataResponse
import quarivia.core.space.backend.api.PutMetadataRequest
import quarivia.core.space.backend.api.PutMetadataResponse
import quarivia.core.space.backend.api.SpaceBackend
import quarivia.core.space.backend.metadata.verifier.InvalidMetadataException
import quarivia.core.space.keystore.SpaceKey
import quarivia.core.space.keystore.SpaceKeyStore
import quarivia.core.util.millisNowUtc

class EncryptingSpaceBackend(
    private val aesEncryptor: AesEncryptor,
    private val delegate: SpaceBackend,
    private val keyStorage: SpaceKeyStore,
) : SpaceBackend by delegate {

    private val metadataEncryptor = MetadataEncryptor(aesEncryptor)

    override suspend fun createSpace(request: CreateSpaceRequest): CreateSpaceResponse {
        // The `!!` throws if the request has no spaceConfig. Only an explicit false skips
        // encryption.
        if (request.root.spaceConfig!!.encrypted == false) {
            return delegate.createSpace(request)
        }
        // The root is encrypted with the new key before the delegate sees it, and the key itself
        // travels in the copied request.
        val spaceKey = createSpaceKey()
        val metadata = metadataEncryptor.encryptDirectoryMetadata(request.root, spaceKey)
        val response = delegate.createSpace(request.copy(root = metadata, spaceKey = spaceKey))
        // The key is stored under the id the delegate assigned, so the key store is never written
        // if createSpace throws.
        keyStorage.storeKey(response.space.id, spaceKey)
        return response
    }

    override suspend fun loadMetadataByCommit(request: LoadMetadataByCommitRequest): LoadMetadataResponse {
        val response = delegate.loadMetadataByCommit(request)
        return decryptLoadMetadataResponse(response)
    }

    override suspend fun putMetadata(request: PutMetadataRequest): PutMetadataResponse {
        // The root directory must come first and carry an empty name
        val root = request.directories.first()
        // first() throws on an empty directory list before any check runs.
        if (root.name.isNotEmpty()) {
            throw InvalidMetadataException("NAME_WRONG", root)
        }

        // Items whose keyId is null are passed through as they are. Otherwise the key is loaded
        // for this request's space and that keyId.
        val encryptedDirs = request.directories.map { directory ->
            directory.keyId?.let { keyId ->
                metadataEncryptor.encryptDirectoryMetadata(
                    directory,
                    keyStorage.loadKey(request.spaceId, keyId)
                )
            } ?: directory
        }
        val encryptedFiles = request.files.map { file ->
            file.keyId?.let { keyId ->
                metadataEncryptor.encryptFileMetadata(
                    file,
                    keyStorage.loadKey(request.spaceId, keyId)
                )
            } ?: file
        }
        return delegate.putMetadata(request.copy(directories = encryptedDirs, files = encryptedFiles))
    }

    /**
     * Mirrors putMetadata, but keys are looked up by the space id in the response rather than the
     * request.
     */
    private suspend fun decryptLoadMetadataResponse(response: LoadMetadataResponse): LoadMetadataResponse {
        val decryptedDirs = response.directories.map { dir ->
            dir.keyId?.let { keyId ->
                metadataEncryptor.decryptDirectoryMetadata(dir, keyStorage.loadKey(response.space.id, keyId))
            } ?: dir
        }
        val decryptedFiles = response.files.map { file ->
            file.keyId?.let { keyId ->
                metadataEncryptor.decryptFileMetadata(file, keyStorage.loadKey(response.space.id, keyId))
            } ?: file
        }
        return response.copy(directories = decryptedDirs, files = decryptedFiles)
    }

    /**
     * The first field is the current UTC time in milliseconds, and the key bytes come from the AES
     * encryptor.
     */
    private suspend fun createSpaceKey(): SpaceKey =
        SpaceKey(
            millisNowUtc(),
            0,
            aesEncryptor.generateKey()
        )
}
