package pro.dorlebex.app

/**
 * Решение по голосу, чистая логика.
 *
 * Голос выдаётся только своему хосту и только аудио, и только если ОС уже
 * дала микрофон этому приложению; иначе нужно спросить ОС.
 */
object VoiceRules {

    /** Единственный ресурс, который выдаём. */
    const val AUDIO = "android.webkit.resource.AUDIO_CAPTURE"

    enum class Decision {
        /** Аудио своему хосту, ОС уже разрешила: выдаём сразу. */
        GRANT,
        /** Аудио своему хосту, но ОС ещё не разрешила: спросить ОС. */
        ASK_OS,
        /** Ничего не выдаём: чужой хост, чужой или пустой набор ресурсов. */
        DENY,
    }

    /**
     * @param originUrl адрес запросившей страницы
     * @param pageUrl текущий URL страницы
     * @param serverUrl настроенный сервер, чужим считается всё остальное
     * @param resources запрошенные ресурсы
     * @param osGranted ОС уже разрешила этому приложению микрофон
     */
    fun decide(
        originUrl: String?,
        pageUrl: String?,
        serverUrl: String?,
        resources: Array<String>?,
        osGranted: Boolean,
    ): Decision {
        // origin и текущий URL страницы оба должны быть своими.
        if (!DownloadRules.isOwnUrl(originUrl, serverUrl)) return Decision.DENY
        if (!DownloadRules.isOwnUrl(pageUrl, serverUrl)) return Decision.DENY
        // Выдаём только чистое аудио; пустой набор не даём.
        if (resources.isNullOrEmpty()) return Decision.DENY
        val onlyAudio = resources.all { it == AUDIO }
        if (!onlyAudio) return Decision.DENY
        return if (osGranted) Decision.GRANT else Decision.ASK_OS
    }
}
