package quarivia.storage.keymanagement

data class KeyPair<PUBLIC_KEY, PRIVATE_KEY>(val publicKey: PUBLIC_KEY, val privateKey: PRIVATE_KEY)

interface KeyFactory<PUBLIC_KEY, PRIVATE_KEY> {
    suspend fun createRsaOaepKeyPair(): KeyPair<PUBLIC_KEY, PRIVATE_KEY>
}
