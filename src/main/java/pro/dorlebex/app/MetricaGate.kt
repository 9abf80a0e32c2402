package pro.dorlebex.app

import android.app.Application
import android.content.Context
import io.appmetrica.analytics.AppMetrica
import io.appmetrica.analytics.AppMetricaConfig

// The AppMetrica consent gate. The SDK is only activated through enable(), which
// also turns on crash reporting and activity auto-tracking. stopSending() pauses
// transmission, and wipe() clears the SDK's on-disk store while it is not active.
object MetricaGate {
    /** Whether AppMetrica is compiled into this build. */
    const val AVAILABLE = true

    @Volatile
    private var activated = false

    fun isActive(): Boolean = activated

    /** Activate (idempotent) and resume sending. Safe off the main thread. */
    @Synchronized
    fun enable(ctx: Context) {
        val app = ctx.applicationContext
        try {
            if (!activated) {
                val builder = AppMetricaConfig.newConfigBuilder(app.getString(R.string.dorlebex_appmetrica_key))
                    .withDataSendingEnabled(true)
                    .withLocationTracking(false)
                    .withAdvIdentifiersTracking(false)
                    .withCrashReporting(true)
                    .withNativeCrashReporting(false)
                AppMetrica.activate(app, builder.build())
                // Auto Activity-tracking registers Application lifecycle
                // callbacks; only ever attached once enabled.
                (app as? Application)?.let(AppMetrica::enableActivityAutoTracking)
                activated = true
            }
            AppMetrica.setDataSendingEnabled(true)
        } catch (_: Exception) { /* activation failures are ignored */ }
    }

    /** Stop transmitting. */
    fun stopSending() {
        if (!activated) return
        runCatching { AppMetrica.setDataSendingEnabled(false) }
    }

    /** Wipe AppMetrica's on-disk store through MetricaStorage. No-op after
     *  activation (never delete a live DB). */
    fun wipe(ctx: Context) {
        if (activated) return
        runCatching { MetricaStorage.wipe(ctx.applicationContext) }
    }
}
