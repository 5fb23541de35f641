package quarivia.core.user

import quarivia.core.space.model.SpaceLimits

/** What a user's [UsagePlan] allows. */
data class UsageLimits(
    /** Storage all of a space may take [byte], see StorageUsageCalculator. */
    val totalStorageSize: Long,
    val supportCreateUnversionedSpace: Boolean,
    val space: SpaceLimits
)
