package quarivia.core.space.frontend

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

// Wraps the raw content into a single-emission flow
internal class SingleChunkContent(
    private val rawContent: ByteArray
) : suspend () -> Flow<ByteArray> {
    override suspend fun invoke(): Flow<ByteArray> = flow {
        emit(rawContent)
    }
}
