/*
 * Checks that SessionToken decodes a base64url JWT payload without padding, then that Base64
 * encodes the same bytes in the standard alphabet and decodes them back unchanged.
 */
package quarivia.core.util

import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals

import quarivia.idp.session.SessionToken

class Base64Test {
    @Test
    fun `decodes a base64url jwt payload without padding and encodes standard base64`() {
        // {"name":">>>???"} is eyJuYW1lIjoiPj4-Pz8_In0= in base64url: both url-safe letters and a padding char to drop
        val claims = SessionToken.getJwtPayloadClaims("eyJhbGciOiJub25lIn0.eyJuYW1lIjoiPj4-Pz8_In0.sig")
        assertEquals(mapOf("name" to ">>>???"), claims)
        val bytes = """{"name":">>>???"}""".encodeToByteArray()
        // The standard alphabet has + and / where base64url had - and _, and keeps the = padding.
        assertEquals("eyJuYW1lIjoiPj4+Pz8/In0=", Base64.encodeToBase64(bytes))
        assertContentEquals(bytes, Base64.decodeFromBase64(Base64.encodeToBase64(bytes)))
    }
}
