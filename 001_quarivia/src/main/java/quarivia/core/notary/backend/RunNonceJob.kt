/*
 * Suspending block that returns the notary service's getNonceJob result and does not use the
 * scope.
 */
package quarivia.core.notary.backend

import kotlinx.coroutines.CoroutineScope

internal class RunNonceJob(
    private val service: NotaryBackendService,
) : suspend (CoroutineScope) -> Int {
    override suspend fun invoke(scope: CoroutineScope): Int {
        return service.getNonceJob()
    }
}
