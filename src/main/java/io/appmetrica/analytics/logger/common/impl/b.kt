package io.appmetrica.analytics.logger.common.impl

/** The replacement for what [c.a_2] matches. */
object b {
    const val a = "********-****-****-****-************"
}
