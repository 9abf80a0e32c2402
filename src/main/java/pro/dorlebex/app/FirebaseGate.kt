package pro.dorlebex.app

import android.content.Context

/** Whether this build carries Firebase settings (the google_* strings); push needs them. */
object FirebaseGate {
    @Volatile private var ready: Boolean? = null

    fun ensureInit(ctx: Context): Boolean = ready ?: listOf(
        R.string.google_app_id, R.string.google_api_key, R.string.project_id, R.string.gcm_defaultSenderId,
    ).all { ctx.getString(it).isNotBlank() }.also { ready = it }
}
