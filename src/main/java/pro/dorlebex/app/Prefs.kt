/*
 * Stores shell settings in one private SharedPreferences file: the active server URL, the update
 * auto-check flag and the two-field App Links memo. Every write uses apply, so it reaches disk
 * asynchronously but later reads in the same process see it. Unset values read back as null, false
 * or an empty fallback version.
 */
package pro.dorlebex.app

import android.content.Context

/** Shell settings in the "dorlebex" prefs file: the active server and the update auto-check. */
object Prefs {
    private const val FILE = "dorlebex"
    private const val KEY_SERVER = "server_url"
    private const val KEY_AUTO_CHECK = "update_auto_check"
    private const val KEY_LINKS_ATTEMPT = "applinks_attempt_open"
    private const val KEY_LINKS_FALLBACK = "applinks_fallback_version"

    private fun sp(ctx: Context) = ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    fun serverUrl(ctx: Context): String? = sp(ctx).getString(KEY_SERVER, null)

    fun setServerUrl(ctx: Context, url: String) {
        sp(ctx).edit().putString(KEY_SERVER, url).apply()
    }

    fun autoCheck(ctx: Context): Boolean = sp(ctx).getBoolean(KEY_AUTO_CHECK, false)

    fun setAutoCheck(ctx: Context, on: Boolean) {
        sp(ctx).edit().putBoolean(KEY_AUTO_CHECK, on).apply()
    }

    /** The App Links fallback memo, kept across runs. */
    fun appLinksMemo(ctx: Context) = AppLinksMemo(
        sp(ctx).getBoolean(KEY_LINKS_ATTEMPT, false),
        sp(ctx).getString(KEY_LINKS_FALLBACK, null).orEmpty(),
    )

    fun setAppLinksMemo(ctx: Context, memo: AppLinksMemo) {
        // Both memo fields go through one editor, so they are stored together.
        sp(ctx).edit().putBoolean(KEY_LINKS_ATTEMPT, memo.attemptOpen)
            .putString(KEY_LINKS_FALLBACK, memo.fallbackVersion).apply()
    }
}
