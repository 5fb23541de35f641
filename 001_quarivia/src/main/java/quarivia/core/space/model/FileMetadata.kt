/*
 * Holds a file's metadata, with its identity taken from a hash of a text form of its fields. The
 * secondary constructor takes a plain date and name, keeps salted hashes of them in the record and
 * their raw bytes in an unencrypted SensitivePayload. canonicalForm leaves out the payload, so
 * hash and equality ignore it. The date and name can be read back only while the payload is
 * unencrypted.
 */
package quarivia.core.space.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import quarivia.byteArrayConverter
import quarivia.hashGenerator

@Serializable
data class FileMetadata(
    val contentHash: String,
    val dateHash: String,
    val executable: Boolean? = null,
    val keyId: Int? = null,
    val nameHash: String,
    val size: Long,
    val writable: Boolean? = null,
    val ancestor: String? = null,
    val commitId: Int,
    val payload: SensitivePayload
) {

    /**
     * The salt is used only to compute the two hashes and is not stored, so a later caller must
     * supply the same salt to reproduce dateHash or nameHash.
     */
    constructor(
        salt: String,
        contentHash: String,
        date: Long,
        executable: Boolean? = null,
        keyId: Int? = null,
        name: String,
        size: Long,
        writable: Boolean? = null,
        ancestor: String? = null,
        commitId: Int
    ) : this(
        contentHash,
        MetadataUtil.computeDateHash(salt, date),
        executable,
        keyId,
        MetadataUtil.computeNameHash(salt, name),
        size,
        writable,
        ancestor,
        commitId,
        SensitivePayload(
            encrypted = false,
            date = byteArrayConverter.longToByteArray(date),
            name = byteArrayConverter.stringToByteArray(name)
        )
    )

    // One "key=value" line per field; optional fields are left out when null, except keyId.
    val canonicalForm: String
        get() {
            val str = StringBuilder()
            if (ancestor != null) str.appendLine("ancestor=$ancestor")
            str.appendLine("commitId=$commitId")
            str.appendLine("contentHash=$contentHash")
            str.appendLine("dateHash=$dateHash")
            if (executable != null) str.appendLine("executable=$executable")
            // A null keyId still appears, as "keyId=null", so null and absent keys hash alike.
            str.appendLine("keyId=$keyId")
            str.appendLine("nameHash=$nameHash")
            str.appendLine("size=$size")
            if (writable != null) str.appendLine("writable=$writable")
            return str.toString()
        }

    /**
     * Computed once at construction, after all the constructor properties are set.
     */
    val hash: String = hashGenerator.computeHash(canonicalForm)

    /**
     * Two records with the same canonical fields are equal even if their payloads differ.
     */
    override fun equals(other: Any?): Boolean {
        return other is FileMetadata && hash == other.hash
    }

    override fun hashCode(): Int {
        return canonicalForm.hashCode()
    }

    fun toJson() = Json.encodeToString(serializer(), this)

    /**
     * Throws while the payload is encrypted.
     */
    val date get() = if (!payload.encrypted) byteArrayConverter.byteArrayToLong(payload.date)
    else throw Exception("DATE_ENCRYPTED")

    val name get() = if (!payload.encrypted) payload.name.decodeToString()
    else throw Exception("NAME_ENCRYPTED")

    /**
     * The hash needs at least 8 characters for substring, and the name is masked as "***" when
     * encrypted.
     */
    override fun toString() =
        "hash:" + hash.substring(0, 8) + "…, name:" + (if (!payload.encrypted) name else "***")

    companion object {
        fun fromJson(json: String) = Json.decodeFromString(serializer(), json)
    }
}
