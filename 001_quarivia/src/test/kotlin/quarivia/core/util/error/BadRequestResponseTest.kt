/*
 * Replays the error path of an RPC: an exception is packed into a BadRequestResponse, turned into
 * JSON, decoded and rebuilt by toException, which throws it. The first test checks that each
 * exception returns as the expected class with error code, details, fine code and date kept, and
 * that an unknown error code fails. The second runs SpaceBackendRpcClient over a fake RpcService
 * that always throws, checking that the client restores ConcurrentSpaceModificationException from
 * the fine code and leaves other failed preconditions as they are.
 */
package quarivia.core.util.error

import kotlin.reflect.KClass
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

import kotlinx.coroutines.runBlocking
import kotlinx.datetime.Instant
import kotlinx.serialization.json.Json

import quarivia.core.space.MissingMetadataException
import quarivia.core.space.backend.SpaceBackendRpcClient
import quarivia.core.space.backend.api.PutMetadataRequest
import quarivia.core.space.backend.api.error.ConcurrentSpaceModificationException
import quarivia.core.space.backend.authorizer.MetadataPermissionDeniedException
import quarivia.core.space.backend.metadata.verifier.InvalidMetadataException
import quarivia.core.space.frontend.metadata.test.TestMetadataFactory
import quarivia.core.util.rpc.RpcDescriptor
import quarivia.core.util.rpc.RpcService

class BadRequestResponseTest {
    // As a server sends an exception back and JvmRpcService rebuilds it
    private fun roundTrip(e: StandardException): StandardException {
        // The date has no zone and is expected back as the UTC instant 10:01:39.5Z, fraction kept.
        val json = BadRequestResponse("2024-03-04T10:01:39.5", e.errorCode.name, e.fineCode, e.errorDetails).toJson()
        // toException throws instead of returning, so assertFailsWith captures the rebuilt
        // exception.
        return assertFailsWith<StandardException> { Json.decodeFromString(BadRequestResponse.serializer(), json).toException() }
    }

    @Test
    fun `each standard and space exception survives a bad request round trip`() {
        val dir = TestMetadataFactory().dir("docs")
        // Space exceptions come back as their general type: missing metadata as NotFoundException,
        // invalid metadata and concurrent modification as FailedPreconditionException, metadata
        // permission as PermissionDeniedException.
        listOf<Pair<StandardException, KClass<*>>>(
            InvalidArgumentException("bad arg") to InvalidArgumentException::class,
            PermissionDeniedException("denied") to PermissionDeniedException::class,
            UnauthenticatedException("who") to UnauthenticatedException::class,
            FailedPreconditionException("pre", fineCode = "FINE") to FailedPreconditionException::class,
            NotFoundException("gone") to NotFoundException::class,
            AlreadyExistsException("twice") to AlreadyExistsException::class,
            MissingMetadataException("dir missing") to NotFoundException::class,
            InvalidMetadataException("NAME_WRONG", "root") to FailedPreconditionException::class,
            MetadataPermissionDeniedException("NOT_OWNER", dir) to PermissionDeniedException::class,
            ConcurrentSpaceModificationException("OUTDATED_ROOT", "h1") to FailedPreconditionException::class,
        ).forEach { (sent, type) ->
            val got = roundTrip(sent)
            assertEquals(type, got::class)
            assertEquals(sent.errorCode, got.errorCode)
            // The sent errorDetails reappear as details on the rebuilt exception.
            assertEquals(sent.errorDetails, got.details)
            assertEquals(sent.fineCode, got.fineCode)
            assertEquals(Instant.parse("2024-03-04T10:01:39.5Z"), got.date)
        }
        // UNAVAILABLE is not mapped by toException, which fails with a message naming the code.
        val e = assertFailsWith<Exception> { BadRequestResponse("2024-03-04T10:01:39", "UNAVAILABLE").toException() }
        assertEquals("Unsupported error code UNAVAILABLE", e.message)
    }

    @Test
    fun `space rpc client rebuilds concurrent modification from its fine code`() = runBlocking {
        val client = SpaceBackendRpcClient(object : RpcService {
            override suspend fun <REQ : Any, RES : Any> invokeRpc(rpcDescriptor: RpcDescriptor<REQ, RES>, request: REQ): RES {
                // The fine code is whatever the request carries as expected root hash, with
                // details h9, so each call below picks the fine code the client sees.
                throw roundTrip(ConcurrentSpaceModificationException((request as PutMetadataRequest).expectedRootDirectoryHash, "h9"))
            }
        })
        // OUTDATED_ROOT keeps its details, while CONCURRENT_MODIFICATION comes back without them
        // although h9 was sent.
        listOf("OUTDATED_ROOT" to "h9", "CONCURRENT_MODIFICATION" to null).forEach { (code, details) ->
            val e = assertFailsWith<ConcurrentSpaceModificationException> { client.putMetadata(PutMetadataRequest(1, code, listOf(), listOf())) }
            assertEquals(code, e.fineCode)
            assertEquals(details, e.details)
        }
        val other = assertFailsWith<FailedPreconditionException> { client.putMetadata(PutMetadataRequest(1, "OTHER", listOf(), listOf())) }
        // The exact class check rules out a subclass such as ConcurrentSpaceModificationException
        // for an unknown fine code.
        assertEquals(FailedPreconditionException::class, other::class)
    }
}
