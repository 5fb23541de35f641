package quarivia.storage.keymanagement

interface PasswordHasher {
    fun hashPassword(username: String, password: String): String
}
