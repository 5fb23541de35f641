/*
 * Streams a downloaded file into a flow collector and then removes the file, for use as the block
 * of a flow builder.
 */
package quarivia.backend.http

import java.nio.file.Files
import java.nio.file.Path

import kotlinx.coroutines.flow.FlowCollector

// Emits the downloaded file in chunks of chunkSize bytes, then deletes the file.
internal class DownloadedFileEmitter(
    private val downloadPath: Path,
    private val chunkSize: Int,
) : suspend (FlowCollector<ByteArray>) -> Unit {

    override suspend fun invoke(collector: FlowCollector<ByteArray>) {
        try {
            Files.newInputStream(downloadPath).use { fin ->
                while (true) {
                    val chunk = fin.readNBytes(chunkSize)
                    // An empty read means end of file, and a short non-empty read is the last
                    // chunk.
                    if (chunk.isEmpty()) break
                    collector.emit(chunk)
                }
            }
        } finally {
            // Also runs when reading or emitting throws or the collection is cancelled.
            Files.deleteIfExists(downloadPath)
        }
    }
}
