package pro.dorlebex.app

/**
 * Владелец состояния телеметрии, без Android-связок. Признак применённого режима и
 * отложенной очистки хранится в [TelemetryStore].
 */
class TelemetryEngine(
    private val gate: TelemetryGate,
    private val store: TelemetryStore,
) {
    /**
     * Set only when an active gate is stopped, and never cleared here, so ENABLE stays refused
     * until a new instance is created.
     */
    @Volatile
    var stoppedThisRun = false
        private set

    /** Вызывается при старте приложения. Дочищает то, что было отложено при отзыве согласия. */
    @Synchronized
    fun start() {
        // Wipe only while the gate is idle. If it is active, the flag stays set and a later start
        // retries.
        if (gate.available && store.wipePending && !gate.active) {
            gate.wipe()
            store.wipePending = false
        }
    }

    /**
     * Приводит сбор телеметрии к желаемому из согласия и ответа pre-auth.
     * `policyFresh=true` — сеть ответила только что; включить сбор можно только на таком
     * ответе (см. [TelemetryRules.step]).
     */
    @Synchronized
    fun apply(consent: String, policy: ShellPolicy?, policyFresh: Boolean) {
        val desired = TelemetryRules.enabled(gate.available, consent, policy)
        when (TelemetryRules.step(
            desired, store.applied, policyFresh = policyFresh, stoppedThisRun = stoppedThisRun,
        )) {
            TelemetryRules.Step.NONE -> Unit
            TelemetryRules.Step.ENABLE -> {
                gate.enable()
                store.applied = true
            }
            TelemetryRules.Step.DISABLE -> {
                // An active gate is only stopped, not wiped. stoppedThisRun then makes step return
                // NONE for ENABLE in this run.
                if (gate.active) {
                    gate.stopSending() // в рантайме — только остановка
                    store.wipePending = true // достереть при старте нового экземпляра
                    stoppedThisRun = true
                } else {
                    gate.wipe() // не активна — очистить сразу
                    store.wipePending = false
                }
                store.applied = false
            }
        }
    }
}
