/*
 * Names the two backend kinds, CLOUD and FTP.
 */
package quarivia.context

enum class BackendType {
    CLOUD,
    FTP
}
