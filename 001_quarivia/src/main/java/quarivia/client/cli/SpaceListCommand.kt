/*
 * Lists every space by blocking on the frontend service and printing each space's ID, commit ID
 * and root directory hash.
 */
package quarivia.client.cli

import kotlinx.coroutines.runBlocking
import picocli.CommandLine
import quarivia.client.util.ClientInitUtil

@picocli.CommandLine.Command(name = "list", description = ["List all spaces"])
class SpaceListCommand : Runnable {
    @CommandLine.Option(names = ["-h", "--help"], usageHelp = true)
    var helpRequested = false

    override fun run() {
        val appContext = ClientInitUtil.appContext
        // Blocks until the suspending listSpaces call returns, because the result is needed for
        // printing below.
        val spaces = runBlocking {
            appContext.spaceFrontendService.listSpaces()
        }
        // An empty list prints a single message instead of the per-space blocks.
        if (spaces.isNotEmpty()) {
            spaces.forEach {
                println("Space ID: ${it.id}")
                println("  commitId: ${it.commitId}")
                println("  rootDirectoryHash: ${it.rootDirectoryHash}")
                println()
            }
        } else {
            println("No spaces exist.")
        }
        println()
    }
}
