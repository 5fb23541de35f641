/*
 * Builds a Merkle tree over five hashes and checks its shape: the odd fifth leaf is carried up
 * unchanged until it meets the subtree of the first four. Every leaf's proof recomputes the root,
 * and parsing the serialized tree gives the leafs back in order.
 */
package quarivia.core.notary.merkletree

import kotlin.test.Test
import kotlin.test.assertEquals

import quarivia.core.jvm.hash.JvmHashGenerator

class MerkleTreeTest {
    @Test
    fun `odd leaf count passes the last node up and every leaf proves the root`() {
        val h = JvmHashGenerator()
        // Each pair is hashed in sorted order, so a proof step needs no left or right flag.
        fun pair(a: String, b: String) = h.computeHash(minOf(a, b) + maxOf(a, b))
        val leafs = listOf("a", "b", "c", "d", "e").map { h.computeHash(it) }
        val tree = MerkleTree.createFrom(leafs)
        assertEquals(pair(pair(pair(leafs[0], leafs[1]), pair(leafs[2], leafs[3])), leafs[4]), tree.root)
        assertEquals(listOf(pair(pair(leafs[0], leafs[1]), pair(leafs[2], leafs[3]))), tree.proofForLeaf(leafs[4]))
        assertEquals(listOf(leafs[3], pair(leafs[0], leafs[1]), leafs[4]), tree.proofForLeaf(leafs[2]))
        leafs.forEach { assertEquals(tree.root, MerkleTree.computeExpectedRoot(it, tree.proofForLeaf(it))) }
        assertEquals(leafs, MerkleTree.parseSerializedLeafs(tree.serialize()))
    }
}
