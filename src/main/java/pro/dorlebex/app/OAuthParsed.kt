/*
 * Result of parsing a return URI: a checked Return or Invalid.
 */
package pro.dorlebex.app

internal sealed class OAuthParsed {
    data class Return(val status: String, val code: String?, val wait: Int?) : OAuthParsed()
    object Invalid : OAuthParsed()
}
