/*
 * Gets a nonce for NotaryBackendService by passing the call to its timestampingService.
 */
package quarivia.core.notary.backend

internal suspend fun NotaryBackendService.getNonceJob(): Int
{
    return timestampingService.getNonce()
}
