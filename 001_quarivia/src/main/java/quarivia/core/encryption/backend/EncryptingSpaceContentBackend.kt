/*
 * Wraps another content backend so that file content is encrypted chunk by chunk with a space key
 * on upload and decrypted chunk by chunk on download. Both directions load the key from the key
 * store once, then wrap the incoming flow in a new flow that checks each chunk's size and passes
 * it through the AES encryptor. When the key id is null, content passes through untouched, and
 * upload-status checks go straight to the delegate.
 */
package quarivia.core.encryption.backend

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import quarivia.core.encryption.aes.AesEncryptor
import quarivia.core.logging.PicologLogger
import quarivia.core.space.content.SpaceContentBackend
import quarivia.core.space.keystore.SpaceKeyStore
import quarivia.core.space.model.FileMetadata

/**
 * Transparently adds encryption capabilities to the provided space content backend.
 *
 * On upload, expects to receive chunks with size [defaultChunkSize], outgoing chunks will have the size [encryptedChunkSize].
 *
 * On download, expects to receive encrypted chunks with size [encryptedChunkSize], outgoing chunks will have the size [defaultChunkSize].
 *
 * Only the last chunk of a content may be shorter.
 */
class EncryptingSpaceContentBackend(
    internal val aesEncryptor: AesEncryptor,
    private val delegate: SpaceContentBackend,
    private val spaceKeyStore: SpaceKeyStore
) : SpaceContentBackend {

    private val log = PicologLogger.create(this::class.qualifiedName!!)

    /**
     * Full encrypted chunks are exactly this many bytes longer than full plaintext chunks, and
     * both transfer paths check this.
     */
    private val encryptionOverhead = 28
    internal val encryptedChunkSize = defaultChunkSize + encryptionOverhead

    override suspend fun downloadContent(
        spaceId: Int,
        file: FileMetadata,
        chunkSize: Int
    ): Flow<ByteArray>? {
        // Callers must ask for the plaintext chunk size, but the delegate is asked for
        // encryptedChunkSize so that each encrypted chunk decrypts to one full plaintext chunk.
        check(chunkSize == defaultChunkSize)

        val encryptedContent = delegate.downloadContent(spaceId, file, encryptedChunkSize)
            ?: return null

        if (file.keyId == null) {
            // If there is no encryption, then there is nothing to do
            return encryptedContent
        }

        // The key is loaded once, before the flow is built, and the same material decrypts every
        // chunk.
        val spaceKey = spaceKeyStore.loadKey(
            spaceId = spaceId,
            spaceKeyId = file.keyId
        )

        // The flow is cold, so nothing is decrypted until the caller collects it.
        return flow {
            var receivedTruncatedChunk = false

            // A short chunk is allowed only as the last one: with sizes full, short, full, the
            // third chunk fails the check below.
            encryptedContent.collect { encryptedChunk ->
                check(!receivedTruncatedChunk) {
                    "The previous chunk was truncated"
                }

                receivedTruncatedChunk = encryptedChunk.size < encryptedChunkSize

                check(encryptedChunk.size <= encryptedChunkSize) {
                    "Chunk has ${encryptedChunk.size} bytes (max allowed chunk size is $encryptedChunkSize bytes)"
                }

                val decryptedChunk = aesEncryptor.decrypt(encryptedChunk, spaceKey.material)

                if (!receivedTruncatedChunk) {
                    // Only full chunks get an exact size check, so a short final chunk is emitted
                    // at whatever size decryption yields.
                    check(decryptedChunk.size == defaultChunkSize) {
                        "Decrypted chunk has ${decryptedChunk.size} bytes (expected $defaultChunkSize bytes)"
                    }
                }

                emit(decryptedChunk)
            }
        }
    }

    override suspend fun uploadContent(
        spaceId: Int,
        keyId: Int?,
        contentHash: String,
        content: Flow<ByteArray>,
        progressCallback: (Double) -> Unit
    ) {
        // With no key id, chunks are forwarded without encryption or size checks.
        if(keyId == null) {
            delegate.uploadContent(spaceId, keyId, contentHash, content, progressCallback)
        } else {
            val spaceKey = spaceKeyStore.loadKey(spaceId, keyId)

            val encryptedContent = flow {
                var receivedTruncatedChunk = false

                content.collect { chunk ->
                    check(!receivedTruncatedChunk) {
                        "The previous chunk was truncated"
                    }

                    // This mirrors the download rule, measured against plaintext sizes.
                    receivedTruncatedChunk = chunk.size < defaultChunkSize

                    check(chunk.size <= defaultChunkSize) {
                        "Chunk has ${chunk.size} bytes (max allowed chunk size is $defaultChunkSize bytes)"
                    }

                    val encryptedChunk = aesEncryptor.encrypt(
                        input = chunk,
                        key = spaceKey.material
                    )

                    if (!receivedTruncatedChunk) {
                        // A full plaintext chunk must encrypt to exactly defaultChunkSize + 28
                        // bytes.
                        check(encryptedChunk.size == encryptedChunkSize) {
                            "Encrypted chunk has ${encryptedChunk.size} bytes (expected $encryptedChunkSize bytes)"
                        }
                    }

                    emit(encryptedChunk)
                }
            }

            // The progress callback is passed through unchanged, so it reports on the encrypted
            // flow.
            delegate.uploadContent(spaceId, keyId, contentHash, encryptedContent, progressCallback)
        }
    }

    override suspend fun isContentUploaded(
        spaceId: Int,
        keyId: Int?,
        contentHash: String
    ): Boolean {
        return delegate.isContentUploaded(spaceId, keyId, contentHash)
    }
}
