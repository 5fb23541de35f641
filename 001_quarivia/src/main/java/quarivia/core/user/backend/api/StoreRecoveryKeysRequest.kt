/*
 * Serializable request with the list of new recovery key secrets.
 */
package quarivia.core.user.backend.api

import kotlinx.serialization.Serializable

@Serializable
class StoreRecoveryKeysRequest(val recoveryKeys: List<NewSecret>)
