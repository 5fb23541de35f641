/*
 * Runs client-side account flows: registration, login, password change, recovery-key creation,
 * password reset and session refresh. Each flow turns a plaintext password or recovery key into a
 * hash through PasswordHasher and into a wrapped private key through KeyWrapping before calling a
 * backend. Calls that need no session use anonymousUserBackend, while password change and
 * recovery-key storage use authUserBackend. register, login and resetPassword1 end by writing
 * LoginCredentials to credentialsStore, and changePassword, createRecoveryKeys and resetPassword2
 * read them back, so one of those three must succeed first; logout clears the store.
 */
package quarivia.idp.session

import quarivia.core.logging.PicologLogger
import quarivia.core.user.backend.UserMgmtBackend
import quarivia.core.user.backend.api.ChangePasswordRequest
import quarivia.core.user.backend.api.NewSecret
import quarivia.core.user.backend.api.ResetPasswordRequest
import quarivia.core.user.backend.api.StoreRecoveryKeysRequest
import quarivia.core.user.backend.api.UserLoginRequest
import quarivia.core.user.backend.api.UserRegisterRequest
import quarivia.core.util.error.InvalidArgumentException
import quarivia.core.util.error.UnauthenticatedException
import quarivia.hashGenerator
import quarivia.storage.keymanagement.KeyFactory
import quarivia.storage.keymanagement.KeyWrapping
import quarivia.storage.keymanagement.PasswordHasher

class UserMgmtFrontend<PUBLIC_KEY, PRIVATE_KEY>(
  private val credentialsStore: CredentialsStore<PUBLIC_KEY, PRIVATE_KEY>,
  private val authUserBackend: UserMgmtBackend,
  private val anonymousUserBackend: UserMgmtBackend,
  private val keyFactory: KeyFactory<PUBLIC_KEY, PRIVATE_KEY>,
  private val keyWrapping: KeyWrapping<PUBLIC_KEY, PRIVATE_KEY>,
  private val passwordHasher: PasswordHasher,
) {
  private val log = PicologLogger.create("quarivia.idp.session.UserMgmtFrontend")
  /**
   * Fixed value passed as the hasher's username for every recovery key, so a given recovery key
   * always hashes the same way without the email, letting resetPassword1 recompute the hash that
   * createRecoveryKeys stored.
   */
  private val recoveryKeySalt = "nosalt"

  /**
   * Register.
   *
   * @return a [SessionToken] for the newly logged in user.
   */
  suspend fun register(
    firstName: String,
    lastName: String,
    email: String,
    password: String,
    captchaResponse: String,
    partnerCode: String?,
  ): SessionToken {
    // The RSA-OAEP key pair is generated locally; the backend receives only the password-wrapped
    // private key and the wrapped public key.
    val keyPair = keyFactory.createRsaOaepKeyPair()
    val privateKeyEncryptedBase64 = keyWrapping.wrapPrivateKeyWithPassword(
      privateKey = keyPair.privateKey,
      password = password,
    )
    val publicKeyBase64 = keyWrapping.wrapPublicKey(keyPair.publicKey)
    // The hash is derived from both email and password, so login and changePassword must hash with
    // the same email to get a matching value.
    val passwordHash = passwordHasher.hashPassword(username = email, password = password)
    val registerRequest = UserRegisterRequest(
      firstName = firstName,
      lastName = lastName,
      email = email,
      passwordHash = passwordHash,
      captchaResponse = captchaResponse,
      publicKeyBase64 = publicKeyBase64,
      privateKeyEncryptedBase64 = privateKeyEncryptedBase64,
      partnerCode = partnerCode,
    )
    anonymousUserBackend.register(registerRequest)

    // Logs in straight after registering, reusing the same hash and sending no captcha, to obtain
    // the first session token.
    val loginRequest = UserLoginRequest(email = email, passwordHash = passwordHash, captchaResponse = null)
    val loginResponse = anonymousUserBackend.login(loginRequest)
    val sessionToken = SessionToken(loginResponse.idToken)

    val credentials = LoginCredentials(
      email = email,
      passwordHash = passwordHash,
      privateKey = keyPair.privateKey,
      publicKey = keyPair.publicKey,
    )
    // The store keeps the unwrapped private key and the hash, so later calls can rewrap the key or
    // refresh the session without asking for the password again.
    credentialsStore.storeLoginCredentials(credentials)
    return sessionToken
  }

  /**
   * Login.
   *
   * @return a [SessionToken] for the newly logged in user.
   */
  suspend fun login(email: String, password: String, captchaResponse: String? = null): SessionToken {
    log.info("Attempting login with '$email'")
    // Rejects blank input before any hashing or network call.
    if (email.isEmpty() || password.isEmpty()) {
      throw InvalidArgumentException("Email and password are required")
    }
    val passwordHash = passwordHasher.hashPassword(username = email, password = password)
    val request = UserLoginRequest(email, passwordHash, captchaResponse)
    val loginResponse = anonymousUserBackend.login(request)
    val sessionToken = SessionToken(loginResponse.idToken)

    // Only the plaintext password can unwrap the private key, and the backend never receives that
    // password, only its hash.
    val privateKey =
      keyWrapping.unwrapPrivateKeyWithPassword(
        privateKeyEncryptedBase64 = loginResponse.privateKeyEncryptedBase64,
        password = password,
      )
    val publicKey = keyWrapping.unwrapPublicKey(loginResponse.publicKeyBase64)

    val credentials = LoginCredentials(
      email = email,
      passwordHash = passwordHash,
      privateKey = privateKey,
      publicKey = publicKey,
    )
    credentialsStore.storeLoginCredentials(credentials)
    return sessionToken
  }

  /**
   * Change user login password.
   */
  suspend fun changePassword(oldPassword: String, newPassword: String) {
    val credentials = credentialsStore.getLoginCredentials()
    val oldPasswordHash = passwordHasher.hashPassword(username = credentials.email, password = oldPassword)
    // The old password is checked locally against the stored hash; no backend call happens if it
    // does not match.
    if (oldPasswordHash != credentials.passwordHash) {
      throw UnauthenticatedException("Old password is invalid")
    }
    // Delegates to the private one-argument overload, which does the rewrap and backend update.
    return changePassword(newPassword = newPassword)
  }

  /**
   * Change user login password. See [changePassword].
   */
  private suspend fun changePassword(newPassword: String) {
    log.info("Changing password")
    val credentials = credentialsStore.getLoginCredentials()
    val newPasswordHash = passwordHasher.hashPassword(username = credentials.email, password = newPassword)
    // The same private key is rewrapped under the new password, so existing keys stay valid; the
    // backend gets the old hash as proof.
    val newPrivateKeyEncrypted = keyWrapping.wrapPrivateKeyWithPassword(
      privateKey = credentials.privateKey,
      password = newPassword,
    )
    val newSecret = NewSecret(
      secretHash = newPasswordHash,
      privateKeyEncrypted = newPrivateKeyEncrypted,
    )
    authUserBackend.changePassword(
      ChangePasswordRequest(
        oldPasswordHash = credentials.passwordHash,
        newPwd = newSecret,
      ),
    )
    // Local credentials are updated only after the backend call returns, so a thrown error leaves
    // the stored hash unchanged.
    val updatedCredentials = credentials.copy(passwordHash = newPasswordHash)
    credentialsStore.storeLoginCredentials(updatedCredentials)
  }

  /**
   * Create recovery keys in case password is lost.
   *
   * Store these securely! I.e. do NOT store on the same device!!!
   *
   * @return list of new recovery keys (only at this point visible in cleartext, so make sure you save them!)
   */
  suspend fun createRecoveryKeys(): List<String> {
    log.info("Creating new recovery keys")
    val credentials = credentialsStore.getLoginCredentials()
    // Generates five random recovery keys; they are not stored locally and exist in cleartext only
    // in the returned list.
    val recoveryKeys =
      List(5) {
        hashGenerator.createSalt(size = 18)
      }
    val secrets =
      recoveryKeys.map { recoveryKey ->
        val recoveryKeyHash = passwordHasher.hashPassword(username = recoveryKeySalt, password = recoveryKey)
        val encryptedPrivateKey =
          keyWrapping.wrapPrivateKeyWithPassword(
            privateKey = credentials.privateKey,
            password = recoveryKey,
          )
        // Each secret pairs one key's hash with the private key wrapped under that same key, so
        // any single recovery key can later unwrap the private key.
        NewSecret(secretHash = recoveryKeyHash, privateKeyEncrypted = encryptedPrivateKey)
      }
    val request = StoreRecoveryKeysRequest(secrets)
    authUserBackend.storeRecoveryKeys(request)

    return recoveryKeys
  }

  /**
   * Reset password using one of the stored [recoveryKey]s. This opens a new session.
   * (Afterwards change password with [resetPassword2])
   *
   * @return a [SessionToken] for the new session
   */
  suspend fun resetPassword1(email: String, recoveryKey: String, captchaResponse: String): SessionToken {
    log.info("Resetting password")
    // Uses the fixed recoveryKeySalt, so this hash matches the one stored by createRecoveryKeys
    // for the same key.
    val recoveryKeyHash = passwordHasher.hashPassword(username = recoveryKeySalt, password = recoveryKey)
    val request = ResetPasswordRequest(email, recoveryKeyHash, captchaResponse)
    val resetResponse = anonymousUserBackend.resetPassword(request)
    val sessionToken = SessionToken(resetResponse.idToken)

    val privateKey =
      keyWrapping.unwrapPrivateKeyWithPassword(
        privateKeyEncryptedBase64 = resetResponse.privateKeyEncrypted,
        password = recoveryKey,
      )
    val publicKey = keyWrapping.unwrapPublicKey(resetResponse.publicKey)

    val credentials = LoginCredentials(
      email = email,
      passwordHash = recoveryKeyHash,
      privateKey = privateKey,
      publicKey = publicKey,
    )
    credentialsStore.storeLoginCredentials(credentials)
    log.info("Password reset complete")
    return sessionToken
  }

  /**
   * Reset password. See [resetPassword1].
   */
  suspend fun resetPassword2(newPassword: String) {
    // Skips the old-password check because resetPassword1 has just stored credentials derived from
    // the recovery key.
    return changePassword(newPassword)
  }

  /**
   * Refresh session token by logging in again with the stored credentials.
   *
   * @return new session token, or null if no credentials are stored or the login is rejected
   */
  suspend fun refreshSessionToken(): SessionToken? {
    // Null when nothing is stored, for example after logout or before any login.
    val loginCredentials = credentialsStore.getLoginCredentialsOrNull()
    if (loginCredentials == null) {
      return null
    } else {
      log.info("Refreshing session of ${loginCredentials.email}")
      try {
        val request =
          UserLoginRequest(
            email = loginCredentials.email,
            passwordHash = loginCredentials.passwordHash,
            captchaResponse = null,
          )
        // Replays the stored hash and does not touch the keys or the credential store.
        val loginResponse = anonymousUserBackend.login(request)
        return SessionToken(loginResponse.idToken)
      } catch (e: UnauthenticatedException) {
        log.warn("Unable to refresh session", e)
        return null
      }
    }
  }

  suspend fun logout() {
    log.info("Logout")
    // Clears only the local credentials; no backend call is made.
    credentialsStore.clearLoginCredentials()
  }
}
