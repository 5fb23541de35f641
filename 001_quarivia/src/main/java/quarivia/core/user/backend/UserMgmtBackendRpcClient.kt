/*
 * Implements UserMgmtBackend by sending each call through an RpcService. Each method builds an
 * RpcDescriptor that pairs a path under /user with the request class and the response class, then
 * returns whatever invokeRpc produces for that descriptor. No state is kept between calls apart
 * from the shared RpcService.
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
import quarivia.core.util.rpc.RpcDescriptor
import quarivia.core.util.rpc.RpcService

// Calls without a result answer an empty JSON object, read as Unit.
class UserMgmtBackendRpcClient(private val rpcService: RpcService) : UserMgmtBackend {
    /**
     * With an expression body the return type is taken from invokeRpc, which yields Unit here
     * because Unit::class is the response class, matching the interface's Unit result.
     */
    override suspend fun register(request: UserRegisterRequest) =
        rpcService.invokeRpc(RpcDescriptor("/user/register", UserRegisterRequest::class, Unit::class), request)

    override suspend fun login(request: UserLoginRequest): UserLoginResponse =
        rpcService.invokeRpc(RpcDescriptor("/user/login", UserLoginRequest::class, UserLoginResponse::class), request)

    /**
     * The response class in the descriptor fixes the type invokeRpc returns, so it has to be the
     * same type as the declared result.
     */
    override suspend fun assumeRole(request: UserAssumeRoleRequest): UserAssumeRoleResponse =
        rpcService.invokeRpc(RpcDescriptor("/user/assumeRole", UserAssumeRoleRequest::class, UserAssumeRoleResponse::class), request)

    override suspend fun changePassword(request: ChangePasswordRequest) =
        rpcService.invokeRpc(RpcDescriptor("/user/changePassword", ChangePasswordRequest::class, Unit::class), request)

    override suspend fun storeRecoveryKeys(request: StoreRecoveryKeysRequest) =
        rpcService.invokeRpc(RpcDescriptor("/user/storeRecoveryKeys", StoreRecoveryKeysRequest::class, Unit::class), request)

    override suspend fun resetPassword(request: ResetPasswordRequest): ResetPasswordResponse =
        rpcService.invokeRpc(RpcDescriptor("/user/resetPassword", ResetPasswordRequest::class, ResetPasswordResponse::class), request)
}
