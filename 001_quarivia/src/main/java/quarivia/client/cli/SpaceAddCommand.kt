/*
 * Creates a new space by passing the two flags to the space frontend service, blocking the command
 * thread until that suspending call returns.
 */
package quarivia.client.cli

import kotlinx.coroutines.runBlocking
import picocli.CommandLine
import quarivia.client.util.ClientInitUtil

@picocli.CommandLine.Command(name = "add", description = ["Adds a new space"])
class SpaceAddCommand : Runnable {

    /**
     * Starts as true, as does versioned, so leaving both options out still requests an encrypted,
     * versioned space.
     */
    @CommandLine.Option(names = ["--encrypted"])
    var encrypted = true

    @CommandLine.Option(names = ["--versioned"])
    var versioned = true

    @CommandLine.Option(names = ["-h", "--help"], usageHelp = true)
    var helpRequested = false

    override fun run() {
        val appContext = ClientInitUtil.appContext
        // runBlocking lets picocli's synchronous run() wait for the suspending createSpace call.
        runBlocking {
            appContext.spaceFrontendService.createSpace(encrypted, versioned)
        }
    }
}
