package pro.dorlebex.app

/** Гейт рантайм-телеметрии. */
interface TelemetryGate {
    /** Собран ли SDK в приложении. */
    val available: Boolean

    /** Включена ли рантайм-телеметрия прямо сейчас. */
    val active: Boolean

    /** Включает рантайм-телеметрию. */
    fun enable()

    /** Останавливает исходящую передачу. */
    fun stopSending()

    /** Удаляет собранные данные. */
    fun wipe()
}
