/*
 * Prompts for an email and password until a blocking login through the app's user management
 * succeeds, then reports success.
 */
package quarivia.client.cli

import kotlinx.coroutines.runBlocking
import picocli.CommandLine.Command
import picocli.CommandLine.Option
import quarivia.client.util.ClientInitUtil
import quarivia.core.util.error.StandardException

@Command(
        name = "configure",
        description = ["Configure using cloud credentials"]
)
class ConfigureCloudCommand : Runnable {
    @Option(names = ["-h", "--help"], usageHelp = true)
    var helpRequested: Boolean = false


    override fun run() {
        val appContext = ClientInitUtil.appContext
        // Declared outside the loop so each retry offers the previously typed email as the default
        // answer.
        var loginEmail = ""
        while (true) {
            println("Please enter your user credentials.")

            loginEmail = InteractionUtil.askForString("Email address", loginEmail)
            val loginPassword = InteractionUtil.askForString("Password", password = true)

            try {
                runBlocking {
                    appContext.userManagement.login(loginEmail, loginPassword)
                }
            } catch (ex: StandardException) {
                println("Failed. $ex")
                continue
            }

            println("Configuration saved successfully!")
            return
        }
    }
}
