/*
 * Creates a sync connection between a local folder and a path in a space's storage. The required
 * local path becomes a Path, and the remote path and selection fall back to their declared
 * defaults. CliUtils resolves the target space from the optional space ID before the connection
 * manager is called, so that space's ID is what the connection stores.
 */
package quarivia.client.cli

import java.nio.file.Paths

import kotlinx.coroutines.runBlocking

import org.slf4j.LoggerFactory

import picocli.CommandLine

import quarivia.client.util.ClientInitUtil
import quarivia.sync.syncconnection.SyncConnectionManager

@picocli.CommandLine.Command(name = "add", description = ["Adds a synchronization connection between a localPath folder and a remote path"])
class SyncAddCommand : Runnable {

    private val log = LoggerFactory.getLogger(this.javaClass)

    @CommandLine.Option(names = ["-h", "--help"], usageHelp = true)
    var helpRequested = false

    @CommandLine.Option(names = ["-l", "--local-path"], required = true, description = ["Path to local directory to sync (relative or absolute)"])
    private lateinit var localPath: String

    /**
     * Left out, this is the empty string, which is passed on as is.
     */
    @CommandLine.Option(names = ["-r", "--remote-path"], required = false, description = ["Path in the storage to sync to"], defaultValue = "")
    lateinit var remotePath: String

    /**
     * The default comes from SyncConnectionManager.defaultSyncSelection, not from the pattern
     * quoted in the description text.
     */
    @CommandLine.Option(names = ["--selection"], description = ["Select what files to sync (default is '+**,-.**,-**/.**,-**/*.tmp')"], defaultValue = SyncConnectionManager.defaultSyncSelection)
    lateinit var selection: String

    @CommandLine.Option(names = ["-s", "--space-id"], required = false, description = ["Space ID. Optional if only one space exists."])
    private var spaceId: String? = null

    override fun run() {
        val appContext = ClientInitUtil.appContext

        // Paths.get does not resolve the string, so a relative path stays relative when it is
        // handed to the manager.
        val localDir = Paths.get(localPath)

        // A null spaceId is passed through when the option is omitted, and the space must be
        // resolved before the blocking call so its ID can be supplied.
        val space = CliUtils.getOrCreateSpace(spaceId)

        runBlocking {
            appContext.syncConnectionManager.createSyncConnection(localDir, remotePath, selection, space.id)
        }
    }
}
