package pro.dorlebex.app

/**
 * Что с обновлением.
 */
sealed interface UpdateVerdict {
    /** Нет обновления: версия равна или старше. */
    data object UpToDate : UpdateVerdict {
        override fun toString(): String = ""
    }

    /** Обновление есть и пойдёт. [release] несёт url и sha. */
    data class Available(val release: Release) : UpdateVerdict

    /** Обновление есть, но система старше minSdk релиза. */
    data class SystemTooOld(val release: Release, val sdkInt: Int) : UpdateVerdict

    /** Манифест пришёл, но не пригоден. Не обновляем. */
    data class Broken(val reason: String) : UpdateVerdict
}
