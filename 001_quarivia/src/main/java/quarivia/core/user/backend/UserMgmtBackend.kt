/*
 * Suspending user-management operations: registering, logging in, assuming a role, changing or
 * resetting a password and storing recovery keys. Only login, assumeRole and resetPassword return
 * a response object.
 */
package quarivia.core.user.backend

import quarivia.core.user.backend.api.ChangePasswordRequest
import quarivia.core.user.backend.api.ResetPasswordRequest
import quarivia.core.user.backend.api.ResetPasswordResponse
import quarivia.core.user.backend.api.StoreRecoveryKeysRequest
import quarivia.core.user.backend.api.UserAssumeRoleRequest
import quarivia.core.user.backend.api.UserAssumeRoleResponse
import quarivia.core.user.backend.api.UserLoginRequest
import quarivia.core.user.backend.api.UserLoginResponse
import quarivia.core.user.backend.api.UserRegisterRequest

interface UserMgmtBackend {
    suspend fun register(request: UserRegisterRequest)
    suspend fun login(request: UserLoginRequest): UserLoginResponse
    /**
     * The request carries the id of the space the role is for.
     */
    suspend fun assumeRole(request: UserAssumeRoleRequest): UserAssumeRoleResponse
    suspend fun changePassword(request: ChangePasswordRequest)
    suspend fun storeRecoveryKeys(request: StoreRecoveryKeysRequest)
    suspend fun resetPassword(request: ResetPasswordRequest): ResetPasswordResponse
}
