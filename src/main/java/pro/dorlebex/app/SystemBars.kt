package pro.dorlebex.app

/**
 * Цвет системных полос по теме: принимается только `light` или `dark`,
 * любое иное значение — null.
 */
object SystemBars {

    /** Фоны системных полос для светлой и тёмной темы. */
    const val LIGHT_BG = 0xFFF7F9FC.toInt()
    /**
     * Opaque ARGB colours. toInt() is needed because these literals exceed Int.MAX_VALUE and would
     * otherwise be Long.
     */
    const val DARK_BG = 0xFF0B0E14.toInt()

    /** strict light/dark — иное → null. */
    fun parse(theme: String?): String? = if (theme == "light" || theme == "dark") theme else null

    /** Цвет фона + тёмные ли иконки — одно решение из одного значения темы. */
    fun look(theme: String?): Look? = when (parse(theme)) {
        "light" -> Look(LIGHT_BG, darkIcons = true)
        "dark" -> Look(DARK_BG, darkIcons = false)
        else -> null
    }

    data class Look(val background: Int, val darkIcons: Boolean)
}
