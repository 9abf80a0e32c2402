// Stand-in for the AppMetrica analytics SDK (io.appmetrica.analytics:analytics). The served SDK
// also brings io.appmetrica.analytics.logger.common.impl.b/c/d, which clash with Dorlebex's own d.
// Only the members that Dorlebex calls are here; it keeps whether it is activated and sending.
package io.appmetrica.analytics

import android.app.Application
import android.content.Context

object AppMetrica {
    @Volatile var activatedKey: String? = null
        private set
    @Volatile var sending = false
        private set
    @Volatile var autoTracking = false
        private set

    @JvmStatic
    fun activate(context: Context, config: AppMetricaConfig) {
        activatedKey = config.apiKey
        sending = config.dataSendingEnabled
    }

    @JvmStatic
    fun enableActivityAutoTracking(application: Application) {
        autoTracking = true
    }

    @JvmStatic
    fun setDataSendingEnabled(enabled: Boolean) {
        sending = enabled
    }
}

class AppMetricaConfig private constructor(val apiKey: String, val dataSendingEnabled: Boolean) {
    class Builder internal constructor(private val apiKey: String) {
        private var sending = true

        fun withDataSendingEnabled(enabled: Boolean) = apply { sending = enabled }
        fun withLocationTracking(enabled: Boolean) = this
        fun withAdvIdentifiersTracking(enabled: Boolean) = this
        fun withCrashReporting(enabled: Boolean) = this
        fun withNativeCrashReporting(enabled: Boolean) = this
        fun build() = AppMetricaConfig(apiKey, sending)
    }

    companion object {
        @JvmStatic
        fun newConfigBuilder(apiKey: String) = Builder(apiKey)
    }
}
