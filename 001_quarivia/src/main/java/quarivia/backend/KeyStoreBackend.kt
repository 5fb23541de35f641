/*
 * Declares the suspending calls that store and fetch a space key, each taking one request object
 * and returning its matching response.
 */
package quarivia.backend

import quarivia.core.keystore.backend.api.GetSpaceKeyRequest
import quarivia.core.keystore.backend.api.GetSpaceKeyResponse
import quarivia.core.keystore.backend.api.SetSpaceKeyRequest
import quarivia.core.keystore.backend.api.SetSpaceKeyResponse

interface KeyStoreBackend {
    suspend fun setKey(setSpaceKeyRequest: SetSpaceKeyRequest): SetSpaceKeyResponse
    suspend fun getKey(getSpaceKeyRequest: GetSpaceKeyRequest): GetSpaceKeyResponse
}
