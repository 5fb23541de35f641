/*
 * Prints an ls-style listing of one path inside a space as a picocli subcommand. It resolves or
 * creates the space, then opens a transaction. Through that transaction it loads every child
 * directory and file record and writes them sorted by name, directories first. All output goes
 * into a buffer that is printed once.
 */
package quarivia.client.cli

import java.io.PrintWriter
import java.io.StringWriter
import java.time.Instant

import kotlinx.coroutines.runBlocking

import picocli.CommandLine

import quarivia.client.util.ClientInitUtil

@CommandLine.Command(
	name = "list",
	description = ["List content of a space directory"]
)
class DataListCommand: Runnable {
	@CommandLine.Option(names = ["-h", "--help"], usageHelp = true)
	var helpRequested = false

	@CommandLine.Option(
		names = ["-s", "--space-id"],
		required = false, description = ["Space ID. Optional if only one space exists."]
	)
	private var spaceId: String? = null

	@CommandLine.Parameters
	private var paths: List<String>? = null

	override fun run() {
		val appContext = ClientInitUtil.appContext
		val space = CliUtils.getOrCreateSpace(spaceId)
		// Only the first positional argument is used; with none, the empty path is looked up.
		val path = paths?.firstOrNull() ?: ""

		val outBuffer = StringWriter()
		val out = PrintWriter(outBuffer, true)
		out.println("Directory listing of '$path' (space ${space.id})")

		runBlocking {
			val tx = appContext.spaceFrontendService.startTransaction(space)
			val dir = tx.findDirectoryByPathOrNull(path)
			// When the lookup returns no directory, the header and a message are printed and the
			// block returns without listing.
			if (dir == null) {
				out.println("Path '$path' is not a directory")
				print(outBuffer.toString())
				return@runBlocking
			}
			val directories = dir.directories
				.map { tx.getDirectory(it) }
				.sortedBy { it.name }

			for (subdir in directories) {
				val date = Instant.ofEpochMilli(subdir.date).toString()
				out.println("drwx         $date  ${subdir.name}")
			}

			val files = dir.files
				.map { tx.getFile(it) }
				.sortedBy { it.name }

			for (file in files) {
				val date = Instant.ofEpochMilli(file.date).toString()
				// The flags show w or x only when the value is exactly true, so null counts as
				// unset.
				val w = if(file.writable == true) "w" else "-"
				val x = if(file.executable == true) "x" else "-"
				val kb: Long = 1024
				val mb: Long = kb * 1024
				val gb: Long = mb * 1024
				// Sizes are truncated to whole units: 1536 bytes gives 1K, and 1023 stays 1023.
				val size = if(file.size < kb) file.size.toString()
					else if(file.size < mb) "${file.size / kb}K"
					else if(file.size < gb) "${file.size / mb}M"
					else "${file.size / gb}G"
				// The size is right-aligned in a five-character column.
				out.printf("-r$w$x  %5s  $date  %s\n", size, file.name)
			}
			print(outBuffer.toString())
		}
	}
}
