/*
 * Picocli parent command "sync" that groups the add, list, modify, remove and reset subcommands;
 * when it is invoked without one, it prints its own usage to standard output.
 */
package quarivia.client.cli

import picocli.CommandLine

@picocli.CommandLine.Command(
    name = "sync",
    subcommands = [
        SyncAddCommand::class,
        SyncListCommand::class,
        SyncModifyCommand::class,
        SyncRemoveCommand::class,
        SyncResetCommand::class
    ],
    description = ["Synchronization connection management operations"]
)
class SyncCommand : Runnable {

    @CommandLine.Option(names = ["-h", "--help"], usageHelp = true)
    var helpRequested = false

    override fun run() {
        CommandLine.usage(SyncCommand(), System.out)
    }
}
