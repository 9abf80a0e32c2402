/*
 * Two outcomes: load the given URL, or run the held script string.
 */
package pro.dorlebex.app

sealed class ApplyPlan {
    data class Load(val url: String) : ApplyPlan()
    data class HashAndReload(val script: String) : ApplyPlan()
}
