/*
 * Groups the space list and add subcommands under "space" and prints usage when it runs with no
 * subcommand.
 */
package quarivia.client.cli

import picocli.CommandLine

@picocli.CommandLine.Command(
    name = "space",
    subcommands = [
        SpaceListCommand::class,
        SpaceAddCommand::class
    ],
    description = ["Space management operations"]
)
class SpaceCommand : Runnable {

    @CommandLine.Option(names = ["-h", "--help"], usageHelp = true)
    var helpRequested = false

    override fun run() {
        // Prints the help of a fresh instance to standard output rather than reporting an error.
        CommandLine.usage(SpaceCommand(), System.out)
    }
}
