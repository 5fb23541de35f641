/*
 * Holds fixed build metadata as one BuildInfo built from three string literals.
 */
package quarivia

import quarivia.core.util.BuildInfo

val buildInfo = BuildInfo(
    "a43ec057",
    "2024-03-04T10:01:39Z",
    "3.14",
)
