package io.appmetrica.analytics.logger.common.impl

/** What a log line must not show: UUID-shaped values such as the AppMetrica API key. */
object c {
    @JvmField
    val a_2: Lazy<Regex> = lazy {
        Regex("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}")
    }
}
