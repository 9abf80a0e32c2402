package pro.dorlebex.app

/**
 * One published release.
 */
data class Release(
  val version: String, val notes: String, val url: String, val sha256: String,
  val minSdk: Int, val minServer: String?
)
