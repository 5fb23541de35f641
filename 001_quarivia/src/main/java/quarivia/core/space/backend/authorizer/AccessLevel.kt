/*
 * Numeric access levels compared with a directory's owner value: PUBLIC 10, PRIVATE 40.
 */
package quarivia.core.space.backend.authorizer

enum class AccessLevel(val owner: Int) {
    PUBLIC(10),
    PRIVATE(40)
}
