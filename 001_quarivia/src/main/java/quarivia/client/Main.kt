/*
 * Client entry point that sets up logging first, then builds the app context, then hands the
 * arguments to the CLI.
 */
package quarivia.client

import quarivia.client.cli.ClientCli
import quarivia.client.util.ClientInitUtil
import quarivia.context.AppDataFolder
import quarivia.core.jvm.logging.JvmLogEventProcessor
import quarivia.isDebugMode

fun main(args: Array<String>) {
    // Console output is simplified unless debug mode is on.
    JvmLogEventProcessor.instance = JvmLogEventProcessor(AppDataFolder.instance.logDir, simplifiedCliOutput = !isDebugMode)
    ClientInitUtil.createAppContext()
    ClientCli.execute(args)
}
