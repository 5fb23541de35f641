/*
 * Carries a proof path with its Ethereum timestamp (possibly absent) and transaction hash.
 */
package quarivia.core.notary.frontend

class Proof(
        val leafProof: List<String>,
        val ethereumBlockTimestamp: Long?,
        val ethereumTransactionHash: String
)
