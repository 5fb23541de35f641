/*
 * CLI command that prints each sync connection with its local directory, remote location and
 * selection, or a notice when there are none.
 */
package quarivia.client.cli

import kotlinx.coroutines.runBlocking
import picocli.CommandLine

@picocli.CommandLine.Command(name = "list", description = ["List all synchronization connections"])
class SyncListCommand : Runnable {
    @CommandLine.Option(names = ["-h", "--help"], usageHelp = true)
    var helpRequested = false

    override fun run() {
        // runBlocking waits for the suspend block, which reads from the app context, so that
        // context must already exist, as Main creates it first.
        val syncCons = runBlocking(block = ListAndCheckSyncConnections())
        if (syncCons.isNotEmpty()) {
            syncCons.forEach {
                println("Sync connection ID: ${it.id}")
                println("  local dir: ${it.localDir}")
                println("  remote: space://${it.spaceId}/${it.spaceDir}")
                println("  selection: ${it.selection}")
                println()
            }
        } else {
            println("No sync connections exist.")
        }
    }
}
