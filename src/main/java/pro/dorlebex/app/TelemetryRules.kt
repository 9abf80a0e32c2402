package pro.dorlebex.app

/**
 * Чистые правила телеметрии. Без Context/Android.
 */
object TelemetryRules {
    const val DENIED = "denied"
    const val GRANTED = "granted"
    const val UNASKED = "unasked"

    /** Актуальная версия текста согласия. */
    const val TEXT_VERSION = 4

    /** Значение согласия; любое неизвестное или отсутствующее — "unasked". */
    fun parseConsent(raw: String?): String = when (raw) {
        // Exact, case-sensitive match: "Granted" or "" becomes unasked.
        GRANTED -> GRANTED
        DENIED -> DENIED
        else -> UNASKED
    }

    /**
     * Итоговое согласие: разрешение действует только для актуальной версии текста,
     * иначе — unasked и повторный запрос. Отказ действует при любой версии.
     */
    fun effectiveConsent(raw: String?, version: Int): String {
        // A version mismatch only downgrades a grant. A denial returns before the version is
        // compared, so ("granted", 3) gives unasked and ("denied", 3) gives denied.
        val parsed = parseConsent(raw)
        if (parsed == DENIED) return DENIED
        if (parsed == UNASKED) return UNASKED
        return if (version == TEXT_VERSION) parsed else UNASKED
    }

    /**
     * Включать ли рантайм-телеметрию: SDK собран, согласие дано и полиси разрешает сбор.
     */
    fun enabled(sdk: Boolean, consent: String, policy: ShellPolicy?): Boolean =
        sdk && consent == GRANTED && policy?.telemetryAllowed == true

    /**
     * Показать ли экран согласия телеметрии: согласие ещё не спрашивали, полиси разрешает
     * сбор и в этой сессии запрос ещё не показывали.
     */
    fun shouldAsk(
        sdk: Boolean,
        consent: String,
        policy: ShellPolicy?,
        askedThisRun: Boolean,
    ): Boolean = sdk &&
        consent == UNASKED &&
        policy != null && policy.telemetryAllowed && !askedThisRun

    /** Шаг приведения телеметрии к желаемому состоянию. */
    enum class Step { NONE, ENABLE, DISABLE }

    /**
     * The two NONE guards must come before ENABLE. While enabled is true, wasOn is never read, so
     * a desired-on state never yields DISABLE, even on a stale policy or after a stop. DISABLE
     * needs enabled=false and wasOn=true, and ignores policyFresh.
     */
    fun step(
        enabled: Boolean,
        wasOn: Boolean,
        policyFresh: Boolean,
        stoppedThisRun: Boolean,
    ): Step = when {
        // Включать сбор можно только по свежему ответу сервера.
        enabled && !policyFresh -> Step.NONE
        // Остановленную телеметрию включает только рестарт процесса, не поллер.
        enabled && stoppedThisRun -> Step.NONE
        enabled -> Step.ENABLE
        wasOn -> Step.DISABLE
        else -> Step.NONE
    }

    /**
     * Строка состояния для экрана настроек: "unavailable" — SDK не собран или полиси
     * запрещает сбор; "off" — согласия нет; "on" — сбор разрешён.
     */
    fun state(sdk: Boolean, consent: String, policy: ShellPolicy?): String {
        if (!sdk) return "unavailable"
        // A null policy counts as forbidden, so the screen shows unavailable until a policy
        // arrives, whatever the consent.
        if (policy?.telemetryAllowed != true) return "unavailable"
        return when {
            consent != GRANTED -> "off"
            else -> "on"
        }
    }
}
