/*
 * Serializable record of read and write levels for one space id.
 */
package quarivia.idp.session

import kotlinx.serialization.Serializable

@Serializable
data class AccessPolicy(val spaceId: Int, val readLevel: Int, val writeLevel: Int) {

}
