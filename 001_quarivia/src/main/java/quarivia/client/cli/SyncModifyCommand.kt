/*
 * Changes an existing sync connection's selection or local directory by passing the given ID and
 * the optional new values to the sync connection manager. Options that are left out reach the
 * manager as null. The local folder itself is not moved, so the user must move it.
 */
package quarivia.client.cli

import kotlinx.coroutines.runBlocking

import picocli.CommandLine

import quarivia.client.util.ClientInitUtil

import java.nio.file.Path

@CommandLine.Command(name = "modify", description = ["Modifies a synchronization connection."])
class SyncModifyCommand : Runnable {

    @CommandLine.Option(names = ["-h", "--help"], usageHelp = true)
    var helpRequested = false

    /**
     * Read as a string and turned into an Int only in run(), so a non-numeric value fails there
     * with a NumberFormatException.
     */
    @CommandLine.Option(names = ["--id"], required = true, description = ["ID of the sync connection to modify"])
    lateinit var syncConId: String

    @CommandLine.Option(names = ["--local-path"], description = ["Sets a new path for the local directory (relative or absolute). The local folder is not moved - you need to move it!"])
    var localPath: String? = null

    @CommandLine.Option(names = ["--selection"], description = ["Sets a new selection expression. DANGEROUS! When including additional files they will get uploaded. When excluding files which have already been uploaded, these files are considered deleted and will also be deleted from the remote! You might want to reset the sync connection afterwards."])
    var selection: String? = null

    override fun run() {
        val appContext = ClientInitUtil.appContext

        runBlocking {
            // localPath becomes a Path only when it was given, so an omitted option passes a null
            // localDir, just as an omitted selection passes null.
            appContext.syncConnectionManager.modifySyncConnection(syncConId.toInt(), selection, localDir = localPath?.let { Path.of(it) })
        }
    }
}
