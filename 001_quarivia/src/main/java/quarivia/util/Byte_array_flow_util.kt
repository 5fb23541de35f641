/*
 * Turns an InputStream into a cold flow of byte chunks, and writes such a flow to a file, closing
 * each stream afterward.
 */
package quarivia.util

import java.io.InputStream
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlin.io.use

fun InputStream.toByteArrayFlow(chunkSize: Int = 1024 * 1024) = flow {
    try {
        while (true) {
            val chunk = this@toByteArrayFlow.readNBytes(chunkSize)
            // Only an empty read marks the end of the stream, so a shorter final chunk is still
            // emitted.
            if (chunk.isEmpty()) break
            emit(chunk)
        }
    } finally {
        this@toByteArrayFlow.close()
    }
}

suspend fun Flow<ByteArray>.writeToFile(path: Path) = Files.newOutputStream(path).use { outStream ->
    collect {
        outStream.write(it)
    }
}
