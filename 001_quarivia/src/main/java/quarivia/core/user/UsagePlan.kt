package quarivia.core.user

import quarivia.core.space.model.SpaceLimits
import quarivia.core.util.error.NotFoundException

/** The usage plans a user can have, by the id the session token's "plan" claim carries. */
enum class UsagePlan(val id: Int, val limits: UsageLimits) {
    UNLIMITED(0, UsageLimits(Long.MAX_VALUE, true, SpaceLimits.default));

    companion object {
        fun getById(id: Int): UsagePlan = entries.firstOrNull { it.id == id } ?: throw NotFoundException("Usage plan $id not found")
    }
}
