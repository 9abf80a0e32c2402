/*
 * Recognises the exact billing return URI and chooses how to reach the billing section. On the
 * app's own page it sets the hash and fires a focus event, and otherwise it loads the server URL
 * with that hash.
 */
package pro.dorlebex.app

object BillingReturn {
    const val HASH = "settings=billing"
    private val OWN = setOf("dorlebex://billing", "dorlebex://billing/")
    fun isReturn(uri: String?): Boolean = uri != null && uri in OWN
    fun billingUrl(serverUrl: String): String = "${serverUrl.trimEnd('/')}/#$HASH"
    sealed class Plan {
        data class Load(val url: String) : Plan()
        data class Script(val js: String) : Plan()
    }
    fun plan(serverUrl: String, onOwnPage: Boolean): Plan =
        if (onOwnPage)
            Plan.Script("location.hash = '$HASH'; window.dispatchEvent(new Event('focus'));")
        else
            Plan.Load(billingUrl(serverUrl))
}
