/*
 * Keeps at most one installed rule in step with the server URL. An unchanged rule is left alone,
 * an old rule is removed first, and rule is only set when install reports success, so a failed
 * install is tried again on the next bind.
 */
package pro.dorlebex.app

class BridgeBinding(private val installer: Installer) {

    interface Installer {
        fun install(rule: String): Boolean
        fun remove()
    }

    var rule: String? = null
        private set

    fun bind(serverUrl: String?) {
        val newRule = BridgeRules.ruleFor(serverUrl)
        if (newRule == rule) return
        if (rule != null) {
            installer.remove()
            rule = null
        }
        if (newRule != null && installer.install(newRule)) {
            rule = newRule
        }
    }
}
