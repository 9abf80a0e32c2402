package pro.dorlebex.app

/**
 * Классификация активной сети. Активное соединение и его capabilities
 * сводятся к примитивам, решение от Android не зависит.
 */
object NetworkType {
    const val WIFI = "wifi"
    const val CELLULAR = "cellular"
    const val NONE = "none"
    const val UNKNOWN = "unknown"

    val ALL = setOf(WIFI, CELLULAR, NONE, UNKNOWN)

    /**
     * @param known     capabilities активной сети сняты (false → UNKNOWN)
     * @param hasActive есть активная сеть
     * @param hasInternet у активной сети есть интернет
     * @param wifi      активный транспорт — Wi-Fi
     * @param ethernet  активный транспорт — Ethernet (считаем как Wi-Fi)
     * @param cellular  активный транспорт — сотовая сеть
     * @param notMetered сеть не тарифицируется
     */
    fun of(
        known: Boolean,
        hasActive: Boolean,
        hasInternet: Boolean,
        wifi: Boolean,
        ethernet: Boolean,
        cellular: Boolean,
        notMetered: Boolean,
    ): String = when {
        !known -> UNKNOWN
        hasActive && hasInternet -> when {
            wifi || ethernet -> WIFI
            !cellular && notMetered -> WIFI
            else -> CELLULAR
        }
        else -> NONE
    }
}
