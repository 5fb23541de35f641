/*
 * States an attestation can hold; the confirmed-only repository lookups filter on CONFIRMED.
 */
package quarivia.core.notary.backend.repository

enum class AttestationStatus {
    PENDING, CONFIRMED
}
