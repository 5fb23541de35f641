/*
 * Picocli subcommand that resets the sync connection for a local directory. It resolves the option
 * to an absolute path and hands it to the sync connection manager, blocking until the suspend call
 * completes.
 */
package quarivia.client.cli

import java.nio.file.Paths

import kotlinx.coroutines.runBlocking

import picocli.CommandLine

import quarivia.client.util.ClientInitUtil

@CommandLine.Command(
        name = "reset",
        description = ["Resets the sync connection as if it was removed and created again with the same config. " +
                "Files that exist remotely " +
                "but not yet locally will be downloaded. " +
                "Files that were deleted remotely, " +
                "but not yet deleted locally, will be re-uploaded."],
)
class SyncResetCommand : Runnable {

    @CommandLine.Option(names = ["-h", "--help"], usageHelp = true)
    var helpRequested: Boolean = false

    @CommandLine.Option(
            names = ["-l", "--local-path"],
            required = true,
            description = ["Path to the local directory (relative or absolute)"],
    )
    private lateinit var localPath: String


    override fun run() {
        val appContext = ClientInitUtil.appContext
        // A relative value such as docs resolves against the process's working directory; the
        // result is made absolute but not normalized.
        val localDir = Paths.get(localPath).toAbsolutePath()
        runBlocking {
            // Blocks the CLI thread so the reset is done before run() returns.
            appContext.syncConnectionManager.resetSyncConnection(localDir)
        }
    }
}
