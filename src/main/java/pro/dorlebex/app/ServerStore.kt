package pro.dorlebex.app

import android.content.Context

/**
 * Обёртка над SharedPreferences вокруг [ServerList]: чтение и запись
 * списка серверов.
 *
 * [load] прогоняет список через [ServerList.migrate] с текущим `server_url`
 * и сохраняет результат, если миграция его изменила.
 */
object ServerStore {

    private const val FILE = "dorlebex"
    private const val KEY_LIST = "servers_json"

    /**
     * All five methods lock the same object, so the load-modify-save in add, remove and
     * noteSignedIn cannot interleave with another write. The nested load call re-enters that lock
     * on the same thread.
     */
    @Synchronized
    fun load(ctx: Context): List<Server> {
        val sp = ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        val list = ServerList.parse(sp.getString(KEY_LIST, null))
        val migrated = ServerList.migrate(list, Prefs.serverUrl(ctx))
        // Identity check, not equality: the list is saved back only when migrate returned a
        // different list object.
        if (migrated !== list) save(ctx, migrated)
        return migrated
    }

    @Synchronized
    fun save(ctx: Context, list: List<Server>) {
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .edit().putString(KEY_LIST, ServerList.toJson(list)).apply()
    }

    /** Добавляет сервер ([ServerList.add]) → актуальный список. */
    @Synchronized
    fun add(ctx: Context, url: String, name: String = "", edition: String = ""): List<Server> {
        val next = ServerList.add(load(ctx), url, name, edition)
        save(ctx, next)
        return next
    }

    /** Удаляет сервер ([ServerList.remove]) и отключает для него push → `false` если ничего не удалено. */
    @Synchronized
    fun remove(ctx: Context, url: String?): Boolean {
        val res = ServerList.remove(load(ctx), url, Prefs.serverUrl(ctx))
        if (res.removed) {
            save(ctx, res.list)
            // Push is disabled only after an actual removal, and its completion callback is
            // ignored.
            ServerList.normalizeUrl(url)?.let { PushRegistration.disable(ctx, it) {} }
        }
        return res.removed
    }

    /** Помечает текущий сервер как вошедший: имя, редакция и время входа. */
    @Synchronized
    fun noteSignedIn(ctx: Context, name: String, edition: String) {
        // Without a current server URL nothing is marked and nothing is saved.
        val server = Prefs.serverUrl(ctx) ?: return
        save(ctx, ServerList.markSignedIn(load(ctx), server, name, edition, System.currentTimeMillis()))
    }
}
