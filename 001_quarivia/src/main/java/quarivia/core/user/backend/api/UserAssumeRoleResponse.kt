package quarivia.core.user.backend.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * S3 credentials obtained from assuming a role.
 * This class is the response to the assume role request.
 *
 * @property credentials The S3 access credentials
 * @property dataBucketName The name of the user's data bucket
 * @property uploadBucketName The name of the user's upload bucket
 */
@Serializable
data class UserAssumeRoleResponse(
    val credentials: S3AccessCredentials,
    val dataBucketName: String,
    val uploadBucketName: String,
) {
    fun toJson(): String {
        return Json.encodeToString(serializer(), this)
    }
}
