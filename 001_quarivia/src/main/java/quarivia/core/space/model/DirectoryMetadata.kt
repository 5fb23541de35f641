/*
 * Serializable directory record whose identity rests on a hash of a canonical text form. The
 * secondary constructor salts and hashes the date and name through MetadataUtil, sorts both lists,
 * and packs the plain date and name into a SensitivePayload. canonicalForm writes the stored
 * fields as ordered key=value lines, hash is computed from it when the object is built, and equals
 * compares those hashes. date and name read the payload and refuse when it is encrypted, and JSON
 * conversion uses the default kotlinx Json instance.
 */
package quarivia.core.space.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import quarivia.byteArrayConverter
import quarivia.hashGenerator

@Serializable
data class DirectoryMetadata(

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Public

    val dateHash: String,

    /** List of subdirectories that this directory has. */
    val directories: List<String>,

    /** List of files in this directory. */
    val files: List<String>,

    /** Reference to the encryption key used to encrypt the contents of this directory. */
    val keyId: Int? = null,

    /** Hashed representation of the name of the directory. */
    val nameHash: String,

    /** Reference to the owner key of the signature */
    val owner: Int? = null,

    /** Reference to another file's metadata from which this one is derived. */
    val ancestor: String? = null,

    /** Configuration for the space. */
    val spaceConfig: SpaceConfig? = null,

    val commitId: Int,

    val payload: SensitivePayload
) {
    /**
     * Sorting both lists means callers passing files [b, a] or [a, b] get the same canonicalForm
     * and therefore the same hash.
     */
    constructor(
        salt: String,
        date: Long,
        directories: List<String>,
        files: List<String>,
        keyId: Int?,
        name: String,
        owner: Int?,
        ancestor: String?,
        spaceConfig: SpaceConfig? = null,
        commitId: Int
    ) : this(
        dateHash = MetadataUtil.computeDateHash(salt, date),
        directories = directories.sorted(),
        files = files.sorted(),
        keyId = keyId,
        nameHash = MetadataUtil.computeNameHash(salt, name),
        owner = owner,
        ancestor = ancestor,
        spaceConfig = spaceConfig,
        commitId = commitId,
        payload = SensitivePayload.fromPlaintext(date, name)
    )

    /**
     * Rebuilt on every access. A null ancestor or owner drops its line entirely, but a null keyId
     * is still written as "keyId=null", so the two cases hash differently.
     */
    val canonicalForm: String
        get() =
            StringBuilder().apply {
                // NOTE: Keep keys alphabetically sorted!
                if (ancestor != null) {
                    append("ancestor=$ancestor\n")
                }
                append("commitId=$commitId\n")
                append("dateHash=$dateHash\n")
                append("directories=${directories.joinToString(",")}\n")
                append("files=${files.joinToString(",")}\n")
                append("keyId=$keyId\n")
                append("nameHash=$nameHash\n")
                if (owner != null) {
                    append("owner=$owner\n")
                }
                // Each non-empty line of the space config is prefixed, so a line "x=1" becomes
                // "spaceConfig.x=1", placed after every top-level key.
                spaceConfig?.canonicalForm?.lines()?.filter{it.isNotEmpty()}?.forEach {
                    append("spaceConfig.$it\n")
                }
            }.toString()

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Derived, mainly for convenience

    val hash: String = hashGenerator.computeHash(canonicalForm)

    override fun equals(other: Any?): Boolean {
        return other is DirectoryMetadata && hash == other.hash
    }

    /**
     * Built from the same canonicalForm that feeds hash, so objects that are equal also report the
     * same code.
     */
    override fun hashCode(): Int {
        return canonicalForm.hashCode()
    }

    val date: Long
        get() {
            // Without this check, encrypted bytes would be misread as a plain long.
            if (payload.encrypted) throw Exception("DATE_ENCRYPTED")
            return byteArrayConverter.byteArrayToLong(payload.date)
        }

    val name: String
        get() {
            if (payload.encrypted) throw Exception("NAME_ENCRYPTED")
            return payload.name.decodeToString()
        }

    /**
     * Shows only the first eight hash characters and masks the name as *** when encrypted, so
     * printing never hits the throwing name getter.
     */
    override fun toString(): String {
        return "hash:${hash.substring(0, 8)}\u2026" +
                ", name:${if (payload.encrypted) "***" else name}"
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Util

    fun toJson(): String {
        return Json.encodeToString(this)
    }

    companion object {
        fun fromJson(json: String): DirectoryMetadata {
            return Json.decodeFromString<DirectoryMetadata>(json)
        }
    }
}
