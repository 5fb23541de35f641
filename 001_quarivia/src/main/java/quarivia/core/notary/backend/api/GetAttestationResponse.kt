package quarivia.core.notary.backend.api

import kotlinx.serialization.Serializable

@Serializable
data class GetAttestationResponse(
    val spaceId: Int,

    val fromCommitId: Int,

    val toCommitId: Int,

    /** The leafs of the attested Merkle tree. */
    val treeContent: List<String>,

    val treeRoot: String,

    /** Proof leading from the tree root on to the timestamped data. */
    val treeRootProof: List<String>,

    val ethereumBlockTimestamp: Long?,

    val ethereumTransactionHash: String
)
