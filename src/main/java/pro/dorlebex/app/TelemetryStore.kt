package pro.dorlebex.app

/** Хранилище состояния телеметрии. */
interface TelemetryStore {
    /** Включён ли сбор последним применённым режимом. */
    var applied: Boolean

    /** Ожидает ли собранное очистки при следующем старте. */
    var wipePending: Boolean
}
