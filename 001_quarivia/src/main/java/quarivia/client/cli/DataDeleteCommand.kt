/*
 * Deletes one file or directory in a space chosen by the optional --space-id, through a
 * transaction started on the space frontend service.
 */
package quarivia.client.cli

import kotlinx.coroutines.runBlocking
import picocli.CommandLine.Command
import picocli.CommandLine.Option
import picocli.CommandLine.Parameters
import quarivia.client.util.ClientInitUtil

@Command(
        name = "delete",
        description = ["Delete a directory or file"]
)
class DataDeleteCommand : Runnable {
    @Option(names = ["-h", "--help"], usageHelp = true)
    var helpRequested: Boolean = false

    @Option(names = ["-s", "--space-id"], description = ["Space ID. Optional if only one space exists."], required = false)
    private var spaceId: String? = null

    @Parameters
    private var paths: List<String>? = null

    override fun run() {
        val appContext = ClientInitUtil.appContext
        val space = CliUtils.getOrCreateSpace(this.spaceId)
        // Only the first positional path is used; with none given, the empty string is passed on
        // as the path.
        val path = this.paths?.firstOrNull() ?: ""

        runBlocking {
            val tx = appContext.spaceFrontendService.startTransaction(space)

            // A trailing slash marks the path as a directory
            when {
                // Only one trailing slash is stripped: "docs/" deletes directory "docs", while
                // "docs//" deletes directory "docs/".
                path.endsWith("/") -> tx.deleteDirectory(path.substring(0, path.length - 1))
                else -> tx.deleteFile(path)
            }
        }
    }
}
