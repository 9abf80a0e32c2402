/*
 * Builds one TelemetryEngine lazily and feeds it the user's consent and the current server's
 * stored policy. The engine's gate is wired to MetricaGate, and its store is wired to two booleans
 * in the shared "dorlebex" preferences. consent combines the stored choice with the stored text
 * version through TelemetryRules. apply also passes whether that policy was stored in this
 * process, using ShellPolicyStore.isFresh.
 */
package pro.dorlebex.app

import android.content.Context

/**
 * Тонкая обёртка приложения над AppMetrica; сам алгоритм живёт в [TelemetryEngine].
 * Здесь — сборка реальных ручек и доступ к prefs.
 */
object Telemetry {
    private const val FILE = "dorlebex"
    private const val KEY_CONSENT = "telemetry_consent"
    private const val KEY_CONSENT_VERSION = "telemetry_consent_version"
    private const val KEY_CONSENT_AT = "telemetry_consent_at"
    private const val KEY_APPLIED = "appmetrica_applied"
    private const val KEY_WIPE = "appmetrica_wipe_pending"

    /**
     * Volatile so the unlocked read in engine sees an instance published by another thread.
     */
    @Volatile private var engine: TelemetryEngine? = null

    /**
     * Double-checked: the first check skips the lock once the engine is built, and the second
     * check inside synchronized stops two threads from each creating an engine.
     */
    private fun engine(ctx: Context): TelemetryEngine {
        engine?.let { return it }
        synchronized(this) {
            engine?.let { return it }
            // The application context is captured rather than ctx, because the gate and store
            // lambdas live on in the static engine field after this call.
            val app = ctx.applicationContext
            val sp = prefs(app)
            val e = TelemetryEngine(
                gate = object : TelemetryGate {
                    override val available: Boolean get() = true
                    override val active: Boolean get() = MetricaGate.isActive()
                    override fun enable() = MetricaGate.enable(app)
                    override fun stopSending() = MetricaGate.stopSending()
                    override fun wipe() = MetricaGate.wipe(app)
                },
                store = object : TelemetryStore {
                    // commit writes synchronously, so each flag is on disk before the engine's
                    // next step.
                    override var applied: Boolean
                        get() = sp.getBoolean(KEY_APPLIED, false)
                        set(v) { sp.edit().putBoolean(KEY_APPLIED, v).commit() }
                    override var wipePending: Boolean
                        get() = sp.getBoolean(KEY_WIPE, false)
                        set(v) { sp.edit().putBoolean(KEY_WIPE, v).commit() }
                },
            )
            engine = e
            return e
        }
    }

    fun consent(ctx: Context): String {
        val sp = prefs(ctx)
        return TelemetryRules.effectiveConsent(
            sp.getString(KEY_CONSENT, null),
            sp.getInt(KEY_CONSENT_VERSION, 0),
        )
    }

    /**
     * Stores the parsed value together with [TelemetryRules.TEXT_VERSION] and a timestamp.
     * consent() passes the stored version to effectiveConsent, defaulting to 0 when none was ever
     * saved.
     */
    fun setConsent(ctx: Context, value: String) {
        // commit rather than apply writes consent, version and timestamp in one batch and finishes
        // before setConsent returns.
        prefs(ctx).edit()
            .putString(KEY_CONSENT, TelemetryRules.parseConsent(value))
            .putInt(KEY_CONSENT_VERSION, TelemetryRules.TEXT_VERSION)
            .putLong(KEY_CONSENT_AT, System.currentTimeMillis())
            .commit()
    }

    /** Текущее состояние телеметрии с учётом согласия и политики сервера. */
    fun state(ctx: Context): String = TelemetryRules.state(
        sdk = true,
        consent = consent(ctx),
        policy = ShellPolicyStore.get(ctx, Prefs.serverUrl(ctx)),
    )

    /** Запуск движка телеметрии. */
    fun start(ctx: Context) = engine(ctx).start()

    /** Довести инициализацию/выкл до текущих consent + политика + свежесть. */
    fun apply(ctx: Context) {
        // The server URL is resolved once, so the policy and its freshness flag both refer to the
        // same server.
        val app = ctx.applicationContext
        val server = Prefs.serverUrl(app)
        engine(app).apply(
            consent = consent(app),
            policy = ShellPolicyStore.get(app, server),
            policyFresh = ShellPolicyStore.isFresh(server),
        )
    }

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)
}
