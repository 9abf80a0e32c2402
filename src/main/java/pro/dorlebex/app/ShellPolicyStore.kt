/*
 * Saves and reads each server's policy as JSON in the shared "dorlebex" preferences, under a key
 * made of "policy_" plus the normalized URL. If the URL does not normalize, get returns null, put
 * stores nothing and isFresh is false.
 */
package pro.dorlebex.app

import android.content.Context

import java.util.Collections
import java.util.HashSet

/**
 * Persisted ShellPolicy snapshot per normalized server URL.
 * `fresh` marks the servers whose policy was stored during this process session.
 */
object ShellPolicyStore {
    private const val FILE = "dorlebex"
    private const val PREFIX = "policy_"
    /**
     * Held in memory only, so it starts empty in each process and put is the only thing that adds
     * to it.
     */
    private val fresh = Collections.synchronizedSet(HashSet<String>())

    fun get(ctx: Context, server: String?): ShellPolicy? {
        val key = key(server) ?: return null
        return ShellPolicy.fromJson(ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).getString(key, null))
    }

    fun put(ctx: Context, server: String, policy: ShellPolicy) {
        val key = key(server) ?: return
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putString(key, policy.toJson()).apply()
        fresh.add(key)
    }

    fun isFresh(server: String?): Boolean = key(server)?.let(fresh::contains) == true

    private fun key(server: String?): String? = ServerList.normalizeUrl(server)?.let { PREFIX + it }
}
