package quarivia.core.encryption.backend

import quarivia.core.encryption.aes.AesEncryptor
import quarivia.core.space.keystore.SpaceKey
import quarivia.core.space.model.DirectoryMetadata
import quarivia.core.space.model.FileMetadata
import quarivia.core.space.model.SensitivePayload

/**
 * Encrypts and decrypts the [SensitivePayload] (date and name) of metadata with a [SpaceKey].
 * The hash does not cover the payload, so it stays the same. An empty value (the root's name) stays empty.
 */
class MetadataEncryptor(private val aesEncryptor: AesEncryptor) {

    suspend fun encryptDirectoryMetadata(dir: DirectoryMetadata, spaceKey: SpaceKey) =
        dir.copy(payload = convert(dir.payload, spaceKey, true))

    suspend fun decryptDirectoryMetadata(dir: DirectoryMetadata, spaceKey: SpaceKey) =
        dir.copy(payload = convert(dir.payload, spaceKey, false))

    suspend fun encryptFileMetadata(file: FileMetadata, spaceKey: SpaceKey) =
        file.copy(payload = convert(file.payload, spaceKey, true))

    suspend fun decryptFileMetadata(file: FileMetadata, spaceKey: SpaceKey) =
        file.copy(payload = convert(file.payload, spaceKey, false))

    private suspend fun convert(payload: SensitivePayload, spaceKey: SpaceKey, encrypt: Boolean): SensitivePayload {
        if (payload.encrypted == encrypt) return payload
        suspend fun convert(data: ByteArray) = when {
            data.isEmpty() -> data
            encrypt -> aesEncryptor.encrypt(data, spaceKey.material)
            else -> aesEncryptor.decrypt(data, spaceKey.material)
        }
        return SensitivePayload(encrypt, convert(payload.date), convert(payload.name))
    }
}
