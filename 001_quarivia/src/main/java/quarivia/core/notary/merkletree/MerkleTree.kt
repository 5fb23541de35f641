package quarivia.core.notary.merkletree

import quarivia.core.util.error.NotFoundException
import quarivia.hashGenerator

/**
 * Merkle tree over hex hashes. A parent is the hash of its two children in sorted order, so a proof
 * is just the list of sibling hashes from the leaf up to the root. A node left without a sibling
 * (odd count) is passed up unchanged and adds nothing to the proof.
 */
class MerkleTree private constructor(val leafs: List<String>) {

    private val levels: List<List<String>> = buildLevels(leafs)

    val root: String
        get() = levels.last().single()

    fun serialize(): ByteArray = leafs.joinToString("\n").encodeToByteArray()

    fun proofForLeaf(hash: String): List<String> {
        var index = leafs.indexOf(hash)
        if (index < 0) {
            throw NotFoundException("Hash $hash is not attested in this tree")
        }
        val proof = mutableListOf<String>()
        levels.dropLast(1).forEach { level ->
            val sibling = index xor 1
            if (sibling < level.size) {
                proof.add(level[sibling])
            }
            index /= 2
        }
        return proof
    }

    companion object {
        fun createFrom(leafs: List<String>): MerkleTree {
            require(leafs.isNotEmpty()) { "A Merkle tree needs at least one leaf" }
            return MerkleTree(leafs.toList())
        }

        fun parseSerializedLeafs(bs: ByteArray): List<String> = bs.decodeToString().split("\n")

        fun computeExpectedRoot(hash: String, proof: List<String>): String =
            proof.fold(hash) { node, sibling -> hashPair(node, sibling) }

        private fun hashPair(a: String, b: String): String =
            if (a <= b) hashGenerator.computeHash(a + b) else hashGenerator.computeHash(b + a)

        private fun buildLevels(leafs: List<String>): List<List<String>> {
            val levels = mutableListOf(leafs)
            while (levels.last().size > 1) {
                levels.add(levels.last().chunked(2) { if (it.size == 2) hashPair(it[0], it[1]) else it[0] })
            }
            return levels
        }
    }
}
