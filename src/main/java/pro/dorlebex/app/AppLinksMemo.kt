/*
 * Immutable state for AppLinksFallback, where an empty fallbackVersion means no fallback is
 * recorded.
 */
package pro.dorlebex.app

data class AppLinksMemo(val attemptOpen: Boolean = false, val fallbackVersion: String = "")
