/*
 * Writes formatted log events to a new timestamped file in logDir through an asynchronous channel.
 * Construction creates the file before pruning, so the new file counts among those kept. Each log
 * call reserves a byte range from a shared atomic offset and starts a positional write without
 * waiting on it.
 */
package quarivia.core.jvm.logging.output

import java.nio.ByteBuffer
import java.nio.channels.AsynchronousFileChannel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.time.LocalDateTime
import java.time.format.DateTimeFormatterBuilder
import java.time.temporal.ChronoField
import java.util.concurrent.atomic.AtomicLong
import java.util.stream.Collectors

import quarivia.core.jvm.logging.LogEvent
import quarivia.core.jvm.logging.LogEventProcessor

class FileLogProcessor(
    private val logDir: Path,
    filePrefix: String,
    private val formatter: (LogEvent) -> String = { "${it.time} ${it.level} [${it.thread}] ${it.loggerName} - ${it.renderedMessage}\n" },
    private val numberOfFilesToKeep: Int = 20,
) : LogEventProcessor, AutoCloseable {

    // Fixed-width, zero-padded fields make file names with one prefix sort by name in time order.
    private val dateFormatter = DateTimeFormatterBuilder()
        .appendValue(ChronoField.YEAR, 4)
        .appendValue(ChronoField.MONTH_OF_YEAR, 2)
        .appendValue(ChronoField.DAY_OF_MONTH, 2)
        .appendLiteral('T')
        .appendValue(ChronoField.HOUR_OF_DAY, 2).appendValue(ChronoField.MINUTE_OF_HOUR, 2)
        .appendValue(ChronoField.SECOND_OF_MINUTE, 2)
        .appendLiteral('.')
        .appendValue(ChronoField.MILLI_OF_SECOND, 3)
        .toFormatter()


    private val logFile = logDir.resolve("${filePrefix}_${dateFormatter.format(LocalDateTime.now())}.log")
    private val logFileChannel = AsynchronousFileChannel.open(
        logFile,
        StandardOpenOption.CREATE,
        StandardOpenOption.WRITE
    )

    private val position = AtomicLong(0)

    init {
        deleteOldFiles()
    }

    override fun log(logEvent: LogEvent) {
        val logLine = formatter.invoke(logEvent)
        val data = logLine.encodeToByteArray()
        // getAndAdd hands concurrent callers disjoint ranges: lines of 40 and 25 bytes land at 0
        // and 40, leaving 65. Size counts encoded bytes, not characters.
        val writePosition = position.getAndAdd(data.size.toLong())

        // The returned Future is not awaited.
        logFileChannel.write(
            ByteBuffer.wrap(data),
            writePosition
        )
    }

    override fun close() {
        logFileChannel.close()
    }

    // Deletes the first files of the directory in name order, keeping only the last numberOfFilesToKeep.
    private fun deleteOldFiles() {
        val list = Files.list(logDir).use { it.sorted().collect(Collectors.toList()) }
        // With 22 files and 20 to keep, the first 2 are deleted; at or under the limit it is 0.
        val deleteCount = maxOf(list.size - numberOfFilesToKeep, 0)

        list.take(deleteCount).forEach {
            Files.delete(it)
        }
    }
}
