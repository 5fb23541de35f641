/*
 * Stores and fetches space content in S3 using per-space session credentials from
 * AwsCredentialsService. Downloads read from the data bucket into a uniquely named file in a temp
 * directory and come back as a chunked flow. Uploads and upload checks target the upload bucket
 * under a key built from keyId and contentHash. Each operation builds a short-lived S3AsyncClient
 * through s3() and closes it when done. All these clients share one lazily created Netty HTTP
 * client.
 */
package quarivia.backend.http

import java.nio.file.Files
import java.nio.file.Path

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

import kotlin.random.Random

import software.amazon.awssdk.auth.credentials.AwsSessionCredentials
import software.amazon.awssdk.core.async.AsyncResponseTransformer
import software.amazon.awssdk.http.async.SdkAsyncHttpClient
import software.amazon.awssdk.http.nio.netty.NettyNioAsyncHttpClient
import software.amazon.awssdk.regions.Region
import software.amazon.awssdk.services.s3.S3AsyncClient
import software.amazon.awssdk.services.s3.model.GetObjectRequest
import software.amazon.awssdk.services.s3.model.GetObjectResponse
import software.amazon.awssdk.services.s3.model.HeadObjectRequest
import software.amazon.awssdk.services.s3.model.PutObjectRequest
import software.amazon.awssdk.services.s3.model.S3Exception

import quarivia.backend.aws.AwsCredentialsService
import quarivia.core.logging.PicologLogger
import quarivia.core.objectstore.ObjectLocator
import quarivia.core.space.content.SpaceContentBackend
import quarivia.core.space.model.FileMetadata
import quarivia.core.user.backend.api.S3AccessCredentials
import quarivia.util.TempFile
import quarivia.util.await

class JvmS3SpaceContentBackend(
    private val awsCredentialsService: AwsCredentialsService
) : SpaceContentBackend {

    private val log = PicologLogger.create(JvmS3SpaceContentBackend::class.java.canonicalName)

    /**
     * Created once when the backend is constructed; every download file for this instance is
     * written here.
     */
    private val tempDir: Path = Files.createTempDirectory("quarivia")


    private val objectLocator = ObjectLocator()

    override suspend fun downloadContent(
        spaceId: Int,
        file: FileMetadata,
        chunkSize: Int
    ): Flow<ByteArray>? {
        log.debug("Downloading content spaceId: $spaceId, contentHash: ${file.contentHash}, keyId: ${file.keyId}")
        // Only the bucket name is taken from these credentials; s3() fetches credentials again on
        // its own.
        val assumeRole = awsCredentialsService.getS3AccessCredentials(spaceId)
        val bucket = assumeRole.dataBucketName
        val key = objectLocator.getContentKey(spaceId, file)

        // A random suffix gives each call its own file, e.g. download-4821937 under tempDir.
        val downloadPath = tempDir.resolve("download-${Random.nextLong()}")

        try {
            // The object is fully written to disk before the client closes, so the returned flow
            // reads only the local file and needs no open connection.
            s3(spaceId).use { s3 ->
                s3.getObject(
                    GetObjectRequest.builder()
                        .bucket(bucket)
                        .key(key)
                        .build(),
                    AsyncResponseTransformer.toFile<GetObjectResponse>(
                        downloadPath
                    )
                ).await()
            }
            // Emits the downloaded file in chunks of chunkSize
            return flow(DownloadedFileEmitter(downloadPath, chunkSize))
        } catch (e: S3Exception) {
            log.debug("GetObject for s3://$bucket/$key failed")
            // Both 403 and 404 count as absent and give null, because S3 may answer 403 for a
            // missing key when listing is not permitted.
            if (e.statusCode() == 403 || e.statusCode() == 404) {
                return null
            }
            // Any other S3 status is rethrown to the caller.
            throw e
        }
    }

    override suspend fun uploadContent(
        spaceId: Int,
        keyId: Int?,
        contentHash: String,
        content: Flow<ByteArray>,
        progressCallback: (progress: Double) -> Unit
    ) {
        log.debug("Uploading content spaceId: $spaceId, contentHash: $contentHash, keyId: $keyId")
        val assumeRole = awsCredentialsService.getS3AccessCredentials(spaceId)

        // isContentUploaded builds the key with this same call, so a finished upload is found by
        // that check.
        val key = objectLocator.getUploadKey(spaceId, keyId, contentHash)

        val putRequest = PutObjectRequest.builder()
            .bucket(assumeRole.uploadBucketName)
            .key(key)
            .build()

        // The content flow, this backend, the space id and the prepared request are handed to
        // TempFileUpload, which withTempFileAsync runs.
        TempFile.withTempFileAsync(TempFileUpload(content, this, spaceId, putRequest))

        // Progress is reported only once, as 1.0, after the upload call returns.
        progressCallback(1.0)
    }

    override suspend fun isContentUploaded(spaceId: Int, keyId: Int?, contentHash: String): Boolean {
        log.debug("Checking is content uploaded (spaceId: $spaceId, contentHash: $contentHash, keyId: $keyId)")
        val assumeRole = awsCredentialsService.getS3AccessCredentials(spaceId)
        val key = objectLocator.getUploadKey(spaceId, keyId, contentHash)

        return s3(spaceId).use { doesObjectExist(it, assumeRole.uploadBucketName, key) }
    }

    private suspend fun doesObjectExist(client: S3AsyncClient, bucket: String, key: String): Boolean {
        try {
            // HEAD fetches only metadata, so an existence check transfers no object body.
            client.headObject(HeadObjectRequest.builder().bucket(bucket).key(key).build()).await()
        } catch (e: S3Exception) {
            // As with downloads, 403 and 404 both mean the object is not there.
            if (e.statusCode() == 403 || e.statusCode() == 404) {
                return false
            }
            throw e
        }
        return true
    }

    // one HTTP client serves every S3 client; closing an S3 client leaves it open
    private val asyncHttpClient: SdkAsyncHttpClient by lazy { NettyNioAsyncHttpClient.create() }

    // AWS_ENDPOINT_URL_S3 (or -Daws.endpointUrlS3) points the client at another S3 service; an IP address there gives path-style requests
    // The caller closes the client.
    suspend fun s3(spaceId: Int): S3AsyncClient {
        // Credentials are fetched once per client, and the provider lambda returns the same
        // session values for that client's whole lifetime.
        val assumeRoleResponse = awsCredentialsService.getS3AccessCredentials(spaceId)
        return S3AsyncClient.builder()
            .region(Region.EU_CENTRAL_1)
            .httpClient(asyncHttpClient)
            .credentialsProvider { assumeRoleResponse.credentials.toAwsSessionCredentials() }
            .build()
    }

    private fun S3AccessCredentials.toAwsSessionCredentials(): AwsSessionCredentials {
        // The key id, secret and session token map directly onto the SDK's session credential
        // type.
        return AwsSessionCredentials.create(accessKeyId, secretAccessKey, sessionToken)
    }

}
