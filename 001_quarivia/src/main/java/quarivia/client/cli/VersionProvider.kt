/*
 * Supplies picocli's version output from the client's build and user-agent lines.
 */
package quarivia.client.cli

import picocli.CommandLine

import quarivia.client.util.ClientInitUtil

class VersionProvider : CommandLine.IVersionProvider {
    override fun getVersion(): Array<String> {
        return ClientInitUtil.clientInfos.toTypedArray()
    }
}
