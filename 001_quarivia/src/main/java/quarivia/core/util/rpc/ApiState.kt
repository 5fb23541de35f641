/*
 * Two-state status saying whether a remote API can be reached.
 */
package quarivia.core.util.rpc

enum class ApiState {
    REACHABLE,
    UNREACHABLE
}
