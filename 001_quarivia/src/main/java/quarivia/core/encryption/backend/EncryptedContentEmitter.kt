/*
 * Flow builder block that encrypts a content flow chunk by chunk into the given collector.
 */
package quarivia.core.encryption.backend

import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import quarivia.core.space.keystore.SpaceKey

internal class EncryptedContentEmitter(
    private val content: Flow<ByteArray>,
    private val backend: EncryptingSpaceContentBackend,
    private val spaceKey: SpaceKey
) : suspend (FlowCollector<ByteArray>) -> Unit {

    override suspend fun invoke(collector: FlowCollector<ByteArray>) {
        // Shared with the chunk collector across all chunks of the content
        val receivedTruncatedChunk = AtomicReference<Boolean?>(false)
        // The flag is created per invoke, so each new collection starts unflagged and reads the
        // upstream content again.
        content.collect(
            ChunkEncryptingCollector(
                receivedTruncatedChunk,
                backend,
                spaceKey,
                collector
            )
        )
    }
}
