/*
 * Starts a SyncEngine for each sync connection that the connection manager lists and checks, and
 * enables each one. It then blocks the calling thread forever so the engines keep running in the
 * foreground.
 */
package quarivia.client.cli

import java.util.concurrent.CountDownLatch

import kotlinx.coroutines.runBlocking

import picocli.CommandLine

import quarivia.client.util.ClientInitUtil
import quarivia.core.space.model.SpaceLimits
import quarivia.sync.SyncEngine

@CommandLine.Command(
	name = "run",
	description = ["Starts continues synchronization jobs for the configured sync connections in foreground"]
)
class RunCommand: Runnable {
	@CommandLine.Option(names = ["-h", "--help"], usageHelp = true)
	var helpRequested = false

	override fun run() {
		val syncConnections = runBlocking { ClientInitUtil.appContext.syncConnectionManager.listAndCheckSyncConnections() }
		if(syncConnections.isEmpty()) {
			println("No sync connections exist - there is nothing to do. Please call 'quarivia sync add'")
		} else {
			for(sc in syncConnections) {
				// Each engine takes its space limits from the current session. If there is no
				// session or no limits, SpaceLimits.default is used, and the session is read again
				// for every connection.
				val se = SyncEngine(
					ClientInitUtil.appContext.db,
					spaceFrontendService = ClientInitUtil.appContext.spaceFrontendService,
					syncConnection = sc,
					limits = runBlocking { ClientInitUtil.appContext.sessionStore.getSessionOrNull()?.limits?.space } ?: SpaceLimits.default
				)
				se.setEnabled(true)
			}
			// Nothing counts the latch down, so this command returns only when the process is
			// stopped.
			CountDownLatch(1).await()	// Wait forever
		}
	}
}
