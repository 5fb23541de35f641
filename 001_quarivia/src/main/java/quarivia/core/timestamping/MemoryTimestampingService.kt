/*
 * Keeps timestamping transactions in an in-memory list, guarded by a counter nonce that callers
 * read through getNonce and echo back to storeData. Each accepted store adds a PENDING entry with
 * a random id and no timestamp, then advances the nonce. confirmTransaction later swaps in a
 * CONFIRMED copy stamped with the current UTC milliseconds.
 */
package quarivia.core.timestamping

import kotlin.random.Random
import quarivia.core.timestamping.api.TimestampingService
import quarivia.core.timestamping.api.TimestampingTransaction
import quarivia.core.timestamping.api.TransactionStatus
import quarivia.core.timestamping.api.model.TimestampingGetNonceRequest
import quarivia.core.timestamping.api.model.TimestampingGetNonceResponse
import quarivia.core.timestamping.api.model.TimestampingGetTransactionRequest
import quarivia.core.timestamping.api.model.TimestampingGetTransactionResponse
import quarivia.core.timestamping.api.model.TimestampingStoreDataRequest
import quarivia.core.timestamping.api.model.TimestampingStoreDataResponse
import quarivia.core.util.millisNowUtc

class MemoryTimestampingService : TimestampingService {

    private val transactions: MutableList<TimestampingTransaction> = mutableListOf()
    private var nonce = 0

    override suspend fun storeData(request: TimestampingStoreDataRequest): TimestampingStoreDataResponse {
        // Only the current nonce is accepted, so a reused value is rejected; for example, after
        // two stores the nonce is 2 and a request carrying 1 throws.
        if (nonce != request.nonce) {
            throw Exception("bad nonce")
        }
        val transaction = TimestampingTransaction(
            id = Random.nextLong().toString(),
            status = TransactionStatus.PENDING,
            data = request.data,
            timestamp = null,
        )
        transactions.add(transaction)
        nonce++
        return TimestampingStoreDataResponse(transaction.id)
    }

    override suspend fun getTransaction(request: TimestampingGetTransactionRequest): TimestampingGetTransactionResponse {
        // The response carries null when no entry has that id.
        val transaction = transactions.firstOrNull { it.id == request.transactionId }
        return TimestampingGetTransactionResponse(transaction)
    }

    override suspend fun getNonce(request: TimestampingGetNonceRequest): TimestampingGetNonceResponse {
        return TimestampingGetNonceResponse(nonce)
    }

    fun confirmTransaction(transactionId: String) {
        // first throws NoSuchElementException for an unknown id; the confirmed copy is appended
        // before the original is removed, so the entry moves to the end of the list.
        val transaction = transactions.first { it.id == transactionId }
        val newTransaction = transaction.copy(
            timestamp = millisNowUtc(),
            status = TransactionStatus.CONFIRMED,
        )
        transactions.add(newTransaction)
        transactions.remove(transaction)
    }

}
