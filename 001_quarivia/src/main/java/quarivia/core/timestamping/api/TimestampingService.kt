/*
 * Declares the timestamping operations as suspend request/response calls, each paired with a
 * default overload that builds the request from plain arguments and unwraps the one field of
 * interest. Implementers supply only the three request-taking methods.
 */
package quarivia.core.timestamping.api

import quarivia.core.timestamping.api.model.TimestampingGetNonceRequest
import quarivia.core.timestamping.api.model.TimestampingGetNonceResponse
import quarivia.core.timestamping.api.model.TimestampingGetTransactionRequest
import quarivia.core.timestamping.api.model.TimestampingGetTransactionResponse
import quarivia.core.timestamping.api.model.TimestampingStoreDataRequest
import quarivia.core.timestamping.api.model.TimestampingStoreDataResponse

interface TimestampingService {
    suspend fun storeData(request: TimestampingStoreDataRequest): TimestampingStoreDataResponse

    /**
     * Returns only the transaction id; a rejected nonce surfaces as whatever the implementation
     * throws.
     */
    suspend fun storeData(data: String, nonce: Int): String {
        return storeData(
            TimestampingStoreDataRequest(
                data = data,
                nonce = nonce,
            )
        ).transactionId
    }

    suspend fun getTransaction(request: TimestampingGetTransactionRequest): TimestampingGetTransactionResponse

    /**
     * Null when the implementation finds no transaction with that id.
     */
    suspend fun getTransaction(transactionId: String): TimestampingTransaction? {
        return getTransaction(
            TimestampingGetTransactionRequest(
                transactionId = transactionId,
            )
        ).transaction
    }

    suspend fun getNonce(request: TimestampingGetNonceRequest): TimestampingGetNonceResponse

    suspend fun getNonce(): Int {
        return getNonce(TimestampingGetNonceRequest()).nonce
    }
}
