/*
 * Flow collector that encrypts each plain upload chunk with the space key and forwards it,
 * checking chunk sizes against a flag shared across calls.
 */
package quarivia.core.encryption.backend

import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.flow.FlowCollector
import quarivia.core.space.keystore.SpaceKey

/**
 * Encrypts each plain chunk of an upload and passes it to [collector]; only the last chunk may be short.
 */
internal class ChunkEncryptingCollector(
    private val receivedTruncatedChunk: AtomicReference<Boolean?>,
    private val backend: EncryptingSpaceContentBackend,
    private val spaceKey: SpaceKey,
    private val collector: FlowCollector<ByteArray>
) : FlowCollector<ByteArray> {

    override suspend fun emit(value: ByteArray) {
        val chunkSize = backend.defaultChunkSize
        // A short chunk sets the flag, so any later chunk fails here; with a chunk size of 4,
        // chunks of 4, 4, 2 pass, but 2 then 4 fails on the second.
        check(receivedTruncatedChunk.get() != true) { "The previous chunk was truncated" }
        receivedTruncatedChunk.set(value.size < chunkSize)
        // The flag is set before this size check, so an oversized chunk is also marked as
        // truncated before it throws.
        check(value.size <= chunkSize) { "Chunk has ${value.size} bytes (max allowed chunk size is $chunkSize bytes)" }

        val encryptedChunk = backend.aesEncryptor.encrypt(value, spaceKey.material)
        // Only full chunks must encrypt to exactly encryptedChunkSize; the short last chunk is
        // exempt.
        if (receivedTruncatedChunk.get() != true) {
            check(encryptedChunk.size == backend.encryptedChunkSize) {
                "Encrypted chunk has ${encryptedChunk.size} bytes (expected ${backend.encryptedChunkSize} bytes)"
            }
        }
        collector.emit(encryptedChunk)
    }
}
