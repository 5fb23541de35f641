package quarivia.client.cli

import java.io.PrintWriter
import java.io.StringWriter
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals

import picocli.CommandLine

import quarivia.buildInfo
import quarivia.client.util.ClientInitUtil

class ClientCliTest {
    private fun run(vararg args: String): String {
        val out = StringWriter()
        val cmd = CommandLine(ClientCli()).setOut(PrintWriter(out))
        assertEquals(0, cmd.execute(*args))
        return out.toString()
    }

    @Test
    fun `help lists the subcommands and version prints the build and user agent`() {
        val help = run("--help")
        listOf("configure", "data", "run", "space", "sync").forEach { assertContains(help, Regex("(?m)^\\s+$it\\b")) }
        val version = run("--version").lines()
        assertEquals("Build: ${buildInfo.describe()}", version[0])
        assertEquals("User agent: ${ClientInitUtil.userAgent}", version[1])
        assertContains(version[1], System.getProperty("os.arch"))
    }
}
