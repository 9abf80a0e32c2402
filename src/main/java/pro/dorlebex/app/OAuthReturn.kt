package pro.dorlebex.app

/**
 * Разбор точки возврата из системного браузера OAuth (dorlebex://auth?…) и
 * построение URL входа. Дубликат известного параметра или некорректный
 * формат → Invalid. Параметр wait несёт секунды кулдауна входа.
 */
internal object OAuthReturn {
    /** Время жизни pending-обмена. */
    const val PENDING_TTL_MILLIS = 10 * 60 * 1000L

    private val STATUS = Regex("^[a-z_]{1,32}$")
    private val CODE = Regex("^[A-Za-z0-9_-]{16,256}$")
    /** wait — только секунды кулдауна: не больше 5 цифр, иначе Invalid. */
    private val WAIT = Regex("^[0-9]{1,5}$")

    /** Статусы обмена: только под ними допустим code. */
    val CODE_STATUSES = setOf("ok", "totpcode", "emailcode", "legal")

    fun parse(uri: String?, httpsPrefix: String? = null): OAuthParsed {
        if (uri == null || uri.contains('#')) return OAuthParsed.Invalid
        val prefix = listOfNotNull("dorlebex://auth?", httpsPrefix)
            .firstOrNull { uri.startsWith(it) } ?: return OAuthParsed.Invalid
        // Пары с пустым именем или без '=' пропускаются.
        val entries = HashMap<String, String>()
        for (pair in uri.substring(prefix.length).split('&')) {
            val eq = pair.indexOf('=')
            if (eq <= 0) continue
            val k = pair.substring(0, eq)
            val v = pair.substring(eq + 1)
            // Неизвестные ключи игнорируются; повтор известного ключа → Invalid.
            val known = when (k) {
                "status", "code", "wait" -> true
                else -> false
            }
            if (known && entries.put(k, v) != null) return OAuthParsed.Invalid
        }
        val status = entries["status"] ?: return OAuthParsed.Invalid
        if (!STATUS.matches(status)) return OAuthParsed.Invalid
        val code = entries["code"]
        if (code != null && !CODE.matches(code)) return OAuthParsed.Invalid
        val wait = entries["wait"]
        if (wait != null && !WAIT.matches(wait)) return OAuthParsed.Invalid
        val waitSec = wait?.toInt()
        return if (status in CODE_STATUSES) {
            // Обменный статус без code мапится на failed; wait сохраняем.
            if (code == null) OAuthParsed.Return("failed", null, waitSec)
            else OAuthParsed.Return(status, code, waitSec)
        }
        // code допустим только под CODE_STATUSES.
        else if (code != null) OAuthParsed.Invalid
        else OAuthParsed.Return(status, null, waitSec)
    }

    /** Проверка имени провайдера перед подстановкой в путь /start. */
    private val PROVIDER = Regex("^[a-z0-9_-]{1,32}$")
    fun validProvider(provider: String?): Boolean =
        provider != null && PROVIDER.matches(provider)

    /** Старт-URL авторизации (challenge через app_challenge, не verifier).
     *  appLinks добавляет app_links=1. */
    fun startUrl(serverUrl: String, provider: String, challenge: String,
                 appLinks: Boolean = false): String =
        serverUrl.trimEnd('/') + "/api/auth/oauth/" + provider +
            "/start?app_challenge=" + challenge + (if (appLinks) "&app_links=1" else "")

    /** Hash SPA: signin=<status>[&wait=<seconds>]. */
    fun signinHash(status: String, wait: Int?): String =
        "signin=${status}" + (if (wait != null) "&wait=$wait" else "")

    /** URL страницы входа со статусом и wait в hash. */
    fun signinUrl(serverUrl: String, status: String, wait: Int?): String =
        serverUrl.trimEnd('/') + "/#" + signinHash(status, wait)

    /** Если текущая страница уже та же страница входа (без учёта hash) —
     *  меняем hash и перезагружаем. Иначе load(signinUrl). */
    fun applyPlan(serverUrl: String, currentUrl: String?, status: String, wait: Int?): ApplyPlan {
        val target = signinUrl(serverUrl, status, wait)
        fun bare(s: String) = s.substringBefore('#').trimEnd('/')
        if (currentUrl != null && bare(currentUrl) == bare(target)) {
            return ApplyPlan.HashAndReload("location.hash = '${signinHash(status, wait)}'; location.reload();")
        }
        return ApplyPlan.Load(target)
    }

    /** Свежесть pending: возраст в пределах [0, PENDING_TTL_MILLIS]. */
    fun pendingFresh(startedAtMillis: Long, nowMillis: Long): Boolean {
        val age = nowMillis - startedAtMillis
        return age in 0..PENDING_TTL_MILLIS
    }
}
