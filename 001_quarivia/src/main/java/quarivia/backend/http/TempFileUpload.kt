/*
 * Uploads a flow of bytes to a space's S3 storage in two steps, because the upload body is built
 * from a file: it first writes the flow to the given temporary file, then puts that file.
 */
package quarivia.backend.http

import java.nio.file.Path

import kotlinx.coroutines.flow.Flow

import software.amazon.awssdk.core.async.AsyncRequestBody
import software.amazon.awssdk.services.s3.model.PutObjectRequest
import software.amazon.awssdk.services.s3.model.PutObjectResponse

import quarivia.util.await
import quarivia.util.writeToFile

// Writes the content to the temporary file, then uploads that file to the space.
internal class TempFileUpload(
    private val content: Flow<ByteArray>,
    private val backend: JvmS3SpaceContentBackend,
    private val spaceId: Int,
    private val putRequest: PutObjectRequest,
) : suspend (Path) -> PutObjectResponse {

    override suspend fun invoke(tempFile: Path): PutObjectResponse {
        content.writeToFile(tempFile)
        // The client returned for the space is closed by use once the awaited put completes or
        // fails.
        return backend.s3(spaceId).use { it.putObject(putRequest, AsyncRequestBody.fromFile(tempFile)).await() }
    }
}
