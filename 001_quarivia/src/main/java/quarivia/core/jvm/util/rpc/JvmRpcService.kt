/*
 * Sends each RPC as a JSON POST over HTTP/2 and suspends the caller until the reply is turned into
 * a result or an exception. invokeRpc serializes the request, adds headers and an optional bearer
 * token, then bridges the client's CompletableFuture into the coroutine through suspendCoroutine.
 * Status 200 decodes the descriptor's response type, 400 becomes the exception described by
 * BadRequestResponse, and other statuses become generic exceptions. The onApiStateChange callback
 * reports REACHABLE after a handled response and UNREACHABLE on the failure path.
 */
package quarivia.core.jvm.util.rpc

import java.net.ConnectException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.KSerializer
import kotlinx.serialization.serializer
import kotlinx.serialization.json.Json
import org.slf4j.LoggerFactory
import quarivia.buildInfo
import quarivia.core.util.error.BadRequestResponse
import quarivia.core.util.error.StandardException
import quarivia.core.util.error.UnavailableException
import quarivia.core.util.rpc.ApiState
import quarivia.core.util.rpc.RpcDescriptor
import quarivia.core.util.rpc.RpcService
import quarivia.core.util.rpc.RpcUtil

class JvmRpcService(
    private val apiEndpoint: String,
    private val userAgent: String,
    private val loadAuthToken: suspend () -> String?,
    private val onApiStateChange: suspend (ApiState) -> Unit
) : RpcService {
    private val log = LoggerFactory.getLogger(javaClass)

    private val json = RpcUtil.createJsonInstance()

    override suspend fun <REQ : Any, RES: Any> invokeRpc(
        rpcDescriptor: RpcDescriptor<REQ, RES>,
        request: REQ
    ): RES {
        log.debug("Invoking RPC ${rpcDescriptor.path} with $request")
        // The serializer comes from the request's runtime class, not from the static REQ type.
        val serializer = serializer(request::class.java) as KSerializer<REQ>
        val requestBody = Json.encodeToString(serializer, request)
        val httpRequest = HttpRequest.newBuilder()
            .uri(URI.create(apiEndpoint + rpcDescriptor.path))
            .timeout(Duration.ofSeconds(40))
            .header("content-type", "application/json")
            .header("user-agent", userAgent)
            .header("x-build", buildInfo.describe())
            .POST(HttpRequest.BodyPublishers.ofString(requestBody))
            .also {
                // The token is loaded again on every call, and a null token leaves the
                // Authorization header off.
                loadAuthToken()?.let { authToken -> it.header("Authorization", "Bearer $authToken") }
            }
            .build()
        return suspendCoroutine { cont ->
            val client = HttpClient.newBuilder()
                .version(HttpClient.Version.HTTP_2)
                .build()
            val future: CompletableFuture<HttpResponse<String>> =
                client.sendAsync(httpRequest, HttpResponse.BodyHandlers.ofString())
            // exceptionally is chained on the future returned by thenAccept, so it sees both
            // transport failures and exceptions thrown inside this handler, such as a failed
            // decode on 200.
            future.thenAccept { response: HttpResponse<String> ->
                val responseBody = response.body()
                when (response.statusCode()) {
                    200 -> {
                        val strategy = serializer(rpcDescriptor.responseType.java) as DeserializationStrategy<RES>
                        val responseData = json.decodeFromString(strategy, responseBody)
                        cont.resume(responseData)
                    }
                    400 -> {
                        // The try covers both decoding and toException(). A StandardException
                        // passes through unchanged, and any other exception is wrapped with the
                        // raw body.
                        try {
                            val errorData = json.decodeFromString(BadRequestResponse.serializer(), responseBody)
                            cont.resumeWithException(errorData.toException())
                        } catch (e: StandardException) {
                            cont.resumeWithException(e)
                        } catch (e: Exception) {
                            cont.resumeWithException(Exception("Unable to parse bad request response ($e). Body: $responseBody"))
                        }
                    }
                    500 -> {
                        // A missing date header gives an empty string. The body goes only to the
                        // debug log, not into the thrown message.
                        val dateStr = response.headers().firstValue("date").orElse("")

                        val msg = "Internal server error (server date: $dateStr)"
                        log.debug("$msg. Body: $responseBody")
                        cont.resumeWithException(Exception(msg))
                    }
                    else -> {
                        cont.resumeWithException(Exception("HTTP ${response.statusCode()}. Body: $responseBody"))
                    }
                }

                // runBlocking is needed because this callback is not a suspend function. It runs
                // on the thread that completes the future, after the coroutine has been resumed.
                runBlocking {
                    onApiStateChange(ApiState.REACHABLE)
                }
            }.exceptionally { e: Throwable ->
                val exception = if (e is CompletionException && e.cause is ConnectException)
                    UnavailableException("Failed to connect with API", e)
                else e

                cont.resumeWithException(exception)

                runBlocking {
                    onApiStateChange(ApiState.UNREACHABLE)
                }

                // The null satisfies the Void result that exceptionally requires.
                null
            }
        }
    }

}
