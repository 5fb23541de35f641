// A stand-in for the vendor's cloud backend, for local runs and tests. It answers the JSON RPCs that JvmRpcService
// sends (space API through the project's PersistingSpaceBackend, key store, sign-in) and serves S3 through S3Proxy,
// both over one jclouds filesystem blob store in the data folder.
package quarivia.stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.Properties
import java.util.concurrent.Executors
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.Clock
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlinx.serialization.serializer
import org.gaul.s3proxy.AuthenticationType
import org.gaul.s3proxy.S3Proxy
import org.jclouds.ContextBuilder
import org.jclouds.blobstore.BlobStoreContext
import org.jclouds.filesystem.reference.FilesystemConstants
import org.slf4j.LoggerFactory
import quarivia.core.keystore.backend.api.GetSpaceKeyRequest
import quarivia.core.keystore.backend.api.GetSpaceKeyResponse
import quarivia.core.keystore.backend.api.SetSpaceKeyRequest
import quarivia.core.keystore.backend.api.SetSpaceKeyResponse
import quarivia.core.space.backend.api.CreateSpaceRequest
import quarivia.core.space.backend.api.CreateSpaceResponse
import quarivia.core.space.backend.api.DeleteSpaceRequest
import quarivia.core.space.backend.api.DeleteSpaceResponse
import quarivia.core.space.backend.api.ListSpacesRequest
import quarivia.core.space.backend.api.ListSpacesResponse
import quarivia.core.space.backend.api.LoadMetadataByCommitRequest
import quarivia.core.space.backend.api.LoadMetadataResponse
import quarivia.core.space.backend.api.PutMetadataRequest
import quarivia.core.space.backend.api.PutMetadataResponse
import quarivia.core.space.backend.authorizer.UserOwnedSpacesAuthorizer
import quarivia.core.space.backend.metadata.repository.ObjectStoreMetadataRepository
import quarivia.core.space.backend.metadata.repository.ObjectStoreSpaceRepository
import quarivia.core.space.persistence.PersistingSpaceBackend
import quarivia.core.space.persistence.content.DefaultContentManager
import quarivia.core.user.backend.api.ChangePasswordRequest
import quarivia.core.user.backend.api.ResetPasswordRequest
import quarivia.core.user.backend.api.ResetPasswordResponse
import quarivia.core.user.backend.api.S3AccessCredentials
import quarivia.core.user.backend.api.StoreRecoveryKeysRequest
import quarivia.core.user.backend.api.UserAssumeRoleRequest
import quarivia.core.user.backend.api.UserAssumeRoleResponse
import quarivia.core.user.backend.api.UserLoginRequest
import quarivia.core.user.backend.api.UserLoginResponse
import quarivia.core.user.backend.api.UserRegisterRequest
import quarivia.core.util.error.BadRequestResponse
import quarivia.core.util.error.NotFoundException
import quarivia.core.util.error.StandardException
import quarivia.core.util.rpc.RpcUtil

const val DATA_BUCKET = "quarivia-data"
const val UPLOAD_BUCKET = "quarivia-upload"

/** Serves the API on [port] and S3 on [s3Port] of 127.0.0.1 (0: a free port) from [dataDir]. */
class StandIn(port: Int, s3Port: Int, dataDir: Path) {
    private val log = LoggerFactory.getLogger(javaClass)
    private val json = RpcUtil.createJsonInstance()

    private val blobStore = ContextBuilder.newBuilder("filesystem")
        .overrides(Properties().apply { setProperty(FilesystemConstants.PROPERTY_BASEDIR, dataDir.resolve("blobs").toString()) })
        .build(BlobStoreContext::class.java).blobStore
        .apply { listOf(DATA_BUCKET, UPLOAD_BUCKET).forEach { createContainerInLocation(null, it) } }

    // the space backend's objects (metadata, space index, content) live in the data bucket, uploads in the upload bucket
    private val dataStore = BlobObjectStore(blobStore, DATA_BUCKET)
    private val metadataRepository = ObjectStoreMetadataRepository(dataStore)
    private val spaceRepository = ObjectStoreSpaceRepository("stand-in", dataStore, 10)
    private val contentManager = DefaultContentManager(dataStore, metadataRepository, BlobObjectStore(blobStore, UPLOAD_BUCKET))

    val users = StandInUsers(Files.createDirectories(dataDir).resolve("users.json"))

    private val s3Proxy = S3Proxy.builder().blobStore(blobStore).endpoint(URI.create("http://127.0.0.1:$s3Port"))
        .awsAuthentication(AuthenticationType.NONE, null, null).build()

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val apiEndpoint get() = "http://127.0.0.1:${server.address.port}"
    val s3Endpoint get() = "http://127.0.0.1:${s3Proxy.port}"

    private fun spaceBackend(authorizer: UserOwnedSpacesAuthorizer) =
        PersistingSpaceBackend(authorizer, contentManager, metadataRepository, spaceRepository)

    private fun spaceBackend(idToken: String?) = spaceBackend(UserOwnedSpacesAuthorizer(users.caller(idToken).id))

    private inline fun <reified REQ, reified RES> rpc(noinline call: suspend (String?, REQ) -> RES): suspend (String?, String) -> String =
        { idToken, body -> json.encodeToString(serializer<RES>(), call(idToken, json.decodeFromString(serializer<REQ>(), body))) }

    private val rpcs = mapOf(
        "/space/createSpace" to rpc<CreateSpaceRequest, CreateSpaceResponse> { t, r -> spaceBackend(t).createSpace(r) },
        "/space/listSpaces" to rpc<ListSpacesRequest, ListSpacesResponse> { t, r -> spaceBackend(t).listSpaces(r) },
        "/space/deleteSpace" to rpc<DeleteSpaceRequest, DeleteSpaceResponse> { t, r -> spaceBackend(t).deleteSpace(r) },
        "/space/loadMetadataByCommit" to rpc<LoadMetadataByCommitRequest, LoadMetadataResponse> { t, r ->
            spaceBackend(t).loadMetadataByCommit(r)
        },
        "/space/putMetadata" to rpc<PutMetadataRequest, PutMetadataResponse> { t, r -> spaceBackend(t).putMetadata(r) },
        "/keyStore/setKey" to rpc<SetSpaceKeyRequest, SetSpaceKeyResponse> { t, r -> users.setKey(users.caller(t), r) },
        "/keyStore/getKey" to rpc<GetSpaceKeyRequest, GetSpaceKeyResponse> { t, r -> users.getKey(users.caller(t), r) },
        "/user/register" to rpc<UserRegisterRequest, Unit> { _, r -> users.register(r) },
        "/user/login" to rpc<UserLoginRequest, UserLoginResponse> { _, r -> users.login(r) },
        "/user/assumeRole" to rpc<UserAssumeRoleRequest, UserAssumeRoleResponse> { t, _ ->
            users.caller(t)
            // S3Proxy runs without authentication, so any credentials do
            val expiration = Clock.System.now().toEpochMilliseconds() + 3600_000
            UserAssumeRoleResponse(S3AccessCredentials("stand-in", "stand-in", "stand-in", expiration), DATA_BUCKET, UPLOAD_BUCKET)
        },
        "/user/changePassword" to rpc<ChangePasswordRequest, Unit> { t, r -> users.changePassword(users.caller(t), r) },
        "/user/storeRecoveryKeys" to rpc<StoreRecoveryKeysRequest, Unit> { t, r -> users.storeRecoveryKeys(users.caller(t), r) },
        "/user/resetPassword" to rpc<ResetPasswordRequest, ResetPasswordResponse> { _, r -> users.resetPassword(r) },
    )

    init {
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            val (status, body) = try {
                val call = rpcs[path] ?: throw NotFoundException("No RPC $path")
                val idToken = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
                200 to runBlocking { call(idToken, exchange.requestBody.readBytes().decodeToString()) }
            } catch (e: StandardException) {
                log.debug("$path: $e")
                val date = e.date.toLocalDateTime(TimeZone.UTC).toString()
                400 to json.encodeToString(BadRequestResponse.serializer(), BadRequestResponse(date, e.errorCode.name, e.fineCode, e.details))
            } catch (e: Exception) {
                log.error("$path failed", e)
                500 to e.toString()
            }
            val bytes = body.encodeToByteArray()
            exchange.responseHeaders.add("content-type", "application/json")
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
    }

    fun start(): StandIn {
        s3Proxy.start()
        while (s3Proxy.state != "STARTED") Thread.sleep(10)
        server.start()
        return this
    }

    fun stop() {
        server.stop(0)
        s3Proxy.stop()
    }
}

/** --port N (API; S3 on N+1 unless --s3-port), --data DIR, --user EMAIL:PASSWORD (repeatable) */
fun main(args: Array<String>) {
    val options = args.toList().chunked(2).groupBy({ it.first() }, { it.last() })
    val port = options["--port"]?.last()?.toInt() ?: 8787
    val s3Port = options["--s3-port"]?.last()?.toInt() ?: (port + 1)
    val dataDir = Paths.get(options["--data"]?.last() ?: error("--data DIR is required"))
    val standIn = StandIn(port, s3Port, dataDir)
    runBlocking { options["--user"].orEmpty().forEach { standIn.users.addUser(it.substringBefore(':'), it.substringAfter(':')) } }
    standIn.start()
    println("Stand-in backend: backend_api_endpoint=${standIn.apiEndpoint}, S3 at ${standIn.s3Endpoint} (-Daws.endpointUrlS3)")
}
