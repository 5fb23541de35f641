/*
 * Defines the picocli root command that dispatches to the configure, data, run, space and sync
 * subcommands. execute parses the arguments once to report usage errors, then runs the command and
 * exits the process with its result.
 */
package quarivia.client.cli

import org.slf4j.LoggerFactory
import picocli.CommandLine
import picocli.CommandLine.Command
import picocli.CommandLine.IExecutionExceptionHandler
import picocli.CommandLine.Option
import kotlin.system.exitProcess

@Command(
        name = "quarivia",
        description = ["Quarivia CLI"],
        versionProvider = VersionProvider::class,
        subcommands = [
            ConfigureCloudCommand::class,
            DataCommand::class,
            RunCommand::class,
            SpaceCommand::class,
            SyncCommand::class
        ]
)
class ClientCli : Runnable {
    companion object {
        private val log = LoggerFactory.getLogger(this::class.java.name)

        fun execute(args: Array<String>) {
            log.debug("Executing in CLI mode")

            val cmdLine = CommandLine(ClientCli())
            // Prints only the exception's toString to stdout, keeps the stack trace for the debug
            // log, and ends the process with status 1.
            cmdLine.executionExceptionHandler = IExecutionExceptionHandler { ex, _, _ ->
                log.debug("CLI command failed", ex)
                println("$ex")
                exitProcess(1)
            }

            try {
                // Parse errors are caught here so the parameter handler can print usage and supply
                // the exit code before execute runs.
                cmdLine.parseArgs(*args)
            } catch (e: CommandLine.ParameterException) {
                exitProcess(cmdLine.parameterExceptionHandler.handleParseException(e, args))
            }
            exitProcess(cmdLine.execute(*args))
        }
    }

    override fun run() {
        // Reached when no subcommand is given, so the usage of a fresh root command is printed.
        CommandLine.usage(ClientCli(), System.out)
    }

    @Option(names = ["-h", "--help"], usageHelp = true)
    var helpRequested: Boolean = false

    @Option(names = ["-v", "--version"], versionHelp = true, description = ["display version info"])
    var versionInfoRequested: Boolean = false
}
