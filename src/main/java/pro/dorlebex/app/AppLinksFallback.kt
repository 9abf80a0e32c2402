/*
 * Tracks tries at opening app links: start marks a try as open, and a return not via https while a
 * try is open records the version as fallback. That blocks further tries for the same version.
 */
package pro.dorlebex.app

object AppLinksFallback {
    fun active(memo: AppLinksMemo, version: String): Boolean =
        memo.fallbackVersion.isNotEmpty() && memo.fallbackVersion == version
    fun start(memo: AppLinksMemo, version: String, ready: Boolean): Pair<Boolean, AppLinksMemo> {
        // A try still open from an earlier start counts as failed, so the version is recorded as
        // fallback.
        val m = if (memo.attemptOpen) AppLinksMemo(false, version) else memo
        val attempt = ready && !active(m, version)
        return attempt to m.copy(attemptOpen = attempt)
    }
    fun returned(memo: AppLinksMemo, version: String, viaHttps: Boolean): AppLinksMemo = when {
        viaHttps -> AppLinksMemo()
        memo.attemptOpen -> AppLinksMemo(false, version)
        else -> memo
    }
}
