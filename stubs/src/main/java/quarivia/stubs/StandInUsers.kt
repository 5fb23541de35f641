// Part of the stand-in for the vendor's cloud backend (for local runs and tests): a plain sign-in and key store.
// Users, their keys and their wrapped space keys are kept in one JSON file; session tokens are unsigned JWTs.
package quarivia.stubs

import java.nio.file.Files
import java.nio.file.Path
import kotlinx.datetime.Clock
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import quarivia.core.keystore.backend.api.GetSpaceKeyRequest
import quarivia.core.keystore.backend.api.GetSpaceKeyResponse
import quarivia.core.keystore.backend.api.SetSpaceKeyRequest
import quarivia.core.keystore.backend.api.SetSpaceKeyResponse
import quarivia.core.user.UsagePlan
import quarivia.core.user.backend.api.ChangePasswordRequest
import quarivia.core.user.backend.api.NewSecret
import quarivia.core.user.backend.api.ResetPasswordRequest
import quarivia.core.user.backend.api.ResetPasswordResponse
import quarivia.core.user.backend.api.StoreRecoveryKeysRequest
import quarivia.core.user.backend.api.UserLoginRequest
import quarivia.core.user.backend.api.UserLoginResponse
import quarivia.core.user.backend.api.UserRegisterRequest
import quarivia.core.util.error.AlreadyExistsException
import quarivia.core.util.error.NotFoundException
import quarivia.core.util.error.UnauthenticatedException
import quarivia.idp.session.SessionToken
import quarivia.storage.keymanagement.JvmKeyFactory
import quarivia.storage.keymanagement.JvmKeyWrapping
import quarivia.storage.keymanagement.JvmPasswordHasher

class StandInUsers(private val file: Path) {

    @Serializable
    class User(
        val id: Int,
        val email: String,
        val firstName: String,
        val lastName: String,
        var passwordHash: String,
        val publicKey: String,
        var privateKeyEncrypted: String,
        var recoveryKeys: List<NewSecret> = emptyList(),
        val spaceKeys: MutableMap<String, String> = mutableMapOf(),
    )

    private val serializer = ListSerializer(User.serializer())
    private val users: MutableList<User> =
        if (Files.exists(file)) Json.decodeFromString(serializer, Files.readString(file)).toMutableList() else mutableListOf()

    private fun <T> change(action: () -> T): T = synchronized(this) {
        action().also { Files.writeString(file, Json.encodeToString(serializer, users)) }
    }

    /** Registers [email] with [password] as the client does, unless the user exists. */
    suspend fun addUser(email: String, password: String) {
        if (synchronized(this) { users.any { it.email == email } }) return
        val keyPair = JvmKeyFactory().createRsaOaepKeyPair()
        val keyWrapping = JvmKeyWrapping()
        register(UserRegisterRequest(
            firstName = email.substringBefore('@'),
            lastName = "",
            email = email,
            passwordHash = JvmPasswordHasher().hashPassword(username = email, password = password),
            captchaResponse = "",
            publicKeyBase64 = keyWrapping.wrapPublicKey(keyPair.publicKey),
            privateKeyEncryptedBase64 = keyWrapping.wrapPrivateKeyWithPassword(keyPair.privateKey, password),
            partnerCode = null,
        ))
    }

    fun register(r: UserRegisterRequest) = change {
        if (users.any { it.email == r.email }) throw AlreadyExistsException("User ${r.email} already exists")
        users += User(users.size + 1, r.email, r.firstName, r.lastName, r.passwordHash, r.publicKeyBase64, r.privateKeyEncryptedBase64)
    }

    fun login(r: UserLoginRequest): UserLoginResponse {
        val user = synchronized(this) { users.firstOrNull { it.email == r.email && it.passwordHash == r.passwordHash } }
            ?: throw UnauthenticatedException("Incorrect email or password")
        return UserLoginResponse(token(user), user.publicKey, user.privateKeyEncrypted)
    }

    /** The user of an unexpired token that [login] made. */
    fun caller(idToken: String?): User {
        val claims = idToken?.let { runCatching { SessionToken.getJwtPayloadClaims(it) }.getOrNull() }
        val user = synchronized(this) { users.firstOrNull { it.id.toString() == claims?.get("sub") } }
        if (user == null || claims!!.getValue("exp").toLong() < Clock.System.now().epochSeconds) {
            throw UnauthenticatedException("Not signed in")
        }
        return user
    }

    fun changePassword(user: User, r: ChangePasswordRequest) = change {
        // after a reset the client holds the recovery key's hash as its password hash
        if (r.oldPasswordHash != user.passwordHash && user.recoveryKeys.none { it.secretHash == r.oldPasswordHash }) {
            throw UnauthenticatedException("Old password is invalid")
        }
        user.passwordHash = r.newPwd.secretHash
        user.privateKeyEncrypted = r.newPwd.privateKeyEncrypted
    }

    fun storeRecoveryKeys(user: User, r: StoreRecoveryKeysRequest) = change { user.recoveryKeys = r.recoveryKeys }

    fun resetPassword(r: ResetPasswordRequest): ResetPasswordResponse {
        val user = synchronized(this) { users.firstOrNull { it.email == r.email } }
        val secret = user?.recoveryKeys?.firstOrNull { it.secretHash == r.recoveryKeyHash }
            ?: throw UnauthenticatedException("Invalid recovery key")
        return ResetPasswordResponse(token(user), user.publicKey, secret.privateKeyEncrypted)
    }

    fun setKey(user: User, r: SetSpaceKeyRequest) = change {
        user.spaceKeys["${r.spaceId}/${r.spaceKeyId}"] = r.bytes
        SetSpaceKeyResponse(r.spaceId, r.spaceKeyId)
    }

    fun getKey(user: User, r: GetSpaceKeyRequest): GetSpaceKeyResponse = synchronized(this) {
        GetSpaceKeyResponse(user.spaceKeys["${r.spaceId}/${r.spaceKeyId}"]
            ?: throw NotFoundException("Key ${r.spaceKeyId} of space ${r.spaceId} not found"))
    }

    // header.payload. with Base64url without padding; only plain values, as SessionToken reads them
    private fun token(user: User): String {
        val claims = buildJsonObject {
            put("sub", user.id.toString())
            put("email", user.email)
            put("name", "${user.firstName} ${user.lastName}".trim())
            put("firstName", user.firstName)
            put("lastName", user.lastName)
            put("mfa", "false")
            put("exp", Clock.System.now().epochSeconds + 3600)
            put("plan", UsagePlan.UNLIMITED.id)
        }
        return listOf("""{"alg":"none","typ":"JWT"}""", claims.toString())
            .joinToString(".", postfix = ".") { java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(it.encodeToByteArray()) }
    }
}
