/*
 * Immutable record of one attestation: status, tree root, transaction id and an optional
 * timestamp.
 */
package quarivia.core.notary.backend.repository

data class Attestation(
    val id: Int,
    val createdAt: Long,
    val timestamp: Long?,
    val transactionId: String,
    val status: AttestationStatus,
    val treeRoot: String,
)
