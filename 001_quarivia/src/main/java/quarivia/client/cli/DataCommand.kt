/*
 * Picocli parent command "data" that groups the list and delete subcommands and prints its usage
 * when it is run on its own.
 */
package quarivia.client.cli

import picocli.CommandLine

@picocli.CommandLine.Command(
    name = "data",
    subcommands = [
        DataListCommand::class,
        DataDeleteCommand::class
    ],
    description = ["Space data operations"]
)
class DataCommand : Runnable {

    @CommandLine.Option(names = ["-h", "--help"], usageHelp = true)
    var helpRequested = false

    override fun run() {
        CommandLine.usage(DataCommand(), System.out)
    }
}
