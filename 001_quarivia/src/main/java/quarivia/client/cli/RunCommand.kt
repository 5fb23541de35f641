package quarivia.client.cli

import java.util.concurrent.CountDownLatch

import kotlinx.coroutines.runBlocking

import picocli.CommandLine

import quarivia.client.util.ClientInitUtil
import quarivia.sync.SyncEngine

@CommandLine.Command(
	name = "run",
	description = ["Starts continues synchronization jobs for the configured sync connections in foreground"]
)
class RunCommand: Runnable {
	@CommandLine.Option(names = ["-h", "--help"], usageHelp = true)
	var helpRequested = false

	override fun run() {
		val client = runBlocking { ClientInitUtil.getAppContext().syncConnectionManager.listAndCheckSyncConnections() }
		if(client.isEmpty()) {
			println("No sync connections exist - there is nothing to do. Please call 'quarivia sync add'")
		} else {
			for(sc in client) {
				val se = SyncEngine(
					ClientInitUtil.getAppContext().db,
					spaceFrontendService = ClientInitUtil.getAppContext().spaceFrontendService,
					syncConnection = sc,
					spaceLimits = runBlocking { ClientInitUtil.getAppContext().sessionStore.getSession().limits.space }
				)
				se.enabled = true
			}
			CountDownLatch(1).await()	// Wait forever
		}
	}
}
