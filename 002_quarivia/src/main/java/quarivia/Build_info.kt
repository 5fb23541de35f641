/*
 * Holds one fixed BuildInfo record, built once at load.
 */
package quarivia

import quarivia.core.util.BuildInfo

private val buildInfo = BuildInfo(
  commitId = "8cf0e3fc",
  commitTime = "2024-03-08T12:29:35Z",
  version = "3.15"
)

/**
 * Every call returns that same shared instance.
 */
public fun getBuildInfo(): BuildInfo = buildInfo
