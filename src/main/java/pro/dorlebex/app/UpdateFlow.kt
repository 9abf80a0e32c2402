/*
 * Checks a release manifest on a background thread and, when an update is offered and the user
 * accepts it, downloads and installs the APK. The path runs check → offer → ensurePermission →
 * download → fetchApk → install. Network and file work run on the single-thread pool, and every
 * dialog or toast is posted back to the UI thread. The busy flag and the pool are shared by every
 * call. Install results come back as a broadcast to InstallResultReceiver carrying
 * ACTION_INSTALL_RESULT.
 */
package pro.dorlebex.app

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Проверка обновлений и установка через PackageInstaller: манифест, явное согласие
 * пользователя, скачивание APK во внутренний кэш и установка сессией.
 */
object UpdateFlow {
    /**
     * The action set on the intent that the PendingIntent passes to session.commit.
     */
    const val ACTION_INSTALL_RESULT = "pro.dorlebex.app.INSTALL_RESULT"

    /** Не дать запустить две загрузки параллельно. */
    private val busy = AtomicBoolean(false)

    /**
     * [loud]=true — по явной кнопке в меню: доложить о любом исходе, а не только
     * о доступном обновлении.
     */
    fun check(activity: AppCompatActivity, loud: Boolean) {
        // Read on the calling thread, before the work moves to the pool.
        val versionName = BuildConfigCompat.versionName(activity)
        pool.execute {
            // Any exception while fetching or while Updates.verdict parses the text becomes null.
            // The UI branch reports that as offline.
            val verdict = try {
                val text = fetchText(Updates.manifestUrl())
                Updates.verdict(text, versionName, Build.VERSION.SDK_INT)
            } catch (e: Exception) {
                null
            }
            activity.runOnUiThread {
                // The activity may have finished while the request ran, so no dialog or toast is
                // shown for it.
                if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                when (verdict) {
                    is UpdateVerdict.Available -> offer(activity, verdict.release)

                    is UpdateVerdict.SystemTooOld -> if (loud) say(
                        activity, activity.getString(R.string.update_too_old, verdict.release.version),
                    )

                    is UpdateVerdict.UpToDate -> if (loud) say(activity, activity.getString(R.string.update_none))

                    is UpdateVerdict.Broken -> if (loud) say(
                        activity, activity.getString(R.string.update_broken, verdict.reason),
                    )

                    // Without loud, failures and "no update" stay silent; only Available always
                    // shows a dialog.
                    null -> if (loud) say(activity, activity.getString(R.string.update_offline))
                }
            }
        }
    }

    /**
     * Настройки обновлений: флажок автоматической проверки и кнопка ручной проверки.
     */
    fun showSettings(activity: AppCompatActivity) {
        val opts = arrayOf<CharSequence>(
            activity.getString(R.string.update_opt_autocheck),
        )
        // One entry per option, in the same order as opts, so which == 0 is the auto-check flag.
        val checked = booleanArrayOf(Prefs.autoCheck(activity))
        AlertDialog.Builder(activity)
            .setTitle(R.string.menu_updates)
            .setMultiChoiceItems(opts, checked) { _, which, isChecked ->
                if (which == 0) Prefs.setAutoCheck(activity, isChecked)
            }
            .setPositiveButton(R.string.update_check_now) { _, _ -> check(activity, loud = true) }
            .setNegativeButton(R.string.update_close, null)
            .show()
    }

    private fun offer(activity: AppCompatActivity, release: Release) {
        AlertDialog.Builder(activity)
            .setTitle(activity.getString(R.string.update_title, release.version))
            .setMessage(activity.getString(R.string.update_message, release.notes))
            .setPositiveButton(R.string.update_install) { _, _ -> ensurePermission(activity, release) }
            .setNegativeButton(R.string.update_later, null)
            .show()
    }

    /**
     * Для установки нужно разрешение на установку пакетов; спрашиваем его только
     * после явного согласия пользователя на установку.
     */
    private fun ensurePermission(activity: AppCompatActivity, release: Release) {
        // From API 26 the app needs the user's "install unknown apps" grant. Without it this call
        // only opens settings and returns, so no download starts until the flow is run again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !activity.packageManager.canRequestPackageInstalls()
        ) {
            AlertDialog.Builder(activity)
                .setTitle(R.string.update_perm_title)
                .setMessage(R.string.update_perm_message)
                .setPositiveButton(R.string.update_perm_open) { _, _ ->
                    val intent = Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:${activity.packageName}"),
                    )
                    // Some devices may lack this settings screen; a failed start falls back to a
                    // toast asking the user to grant it by hand.
                    runCatching { activity.startActivity(intent) }.onFailure {
                        say(activity, activity.getString(R.string.update_perm_manual))
                    }
                }
                .setNegativeButton(R.string.update_later, null)
                .show()
            return
        }
        download(activity, release)
    }

    /**
     * Скачать во внутренний кэш, сверить sha256, поставить сессией. Под
     * индикатором. Ошибка — честный текст, кэш вычищается при следующей загрузке.
     */
    private fun download(activity: AppCompatActivity, release: Release) {
        // A tap while a download is running does nothing; the flag is cleared only by the worker.
        if (!busy.compareAndSet(false, true)) return
        val wait = AlertDialog.Builder(activity)
            .setMessage(R.string.update_downloading)
            .setCancelable(false)
            .show()
        pool.execute {
            // fetchApk and install share one runCatching, so a failure in either step reaches the
            // same error toast.
            val outcome = runCatching {
                val apk = fetchApk(activity, release)
                install(activity, apk)
            }
            // Cleared on the worker before the UI post, so a new download can start even if the
            // activity is gone.
            busy.set(false)
            activity.runOnUiThread {
                if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                // The dialog's window may already be detached, and dismissing it could throw.
                runCatching { wait.dismiss() }
                outcome.onFailure {
                    say(activity, activity.getString(R.string.update_failed, it.message ?: ""))
                }
                // Успех: дальше — системный экран установки.
            }
        }
    }

    /**
     * Returns a file whose sha256 matched the release, or throws through error().
     */
    private fun fetchApk(ctx: Context, release: Release): File {
        val dir = File(ctx.cacheDir, DIR).apply { mkdirs() }
        // Clears every earlier download, so the updates folder holds at most one APK.
        dir.listFiles()?.forEach { it.delete() } // удалить прошлые загрузки
        val target = File(dir, Updates.apkFileName(release.version))

        val conn = open(release.url)
        try {
            // contentLengthLong is -1 when the server sends no length, so this only rejects a
            // declared oversize. The loop below enforces the same cap on the bytes actually read.
            if (conn.contentLengthLong > MAX_APK_BYTES) error("файл слишком большой")
            conn.inputStream.use { input ->
                target.outputStream().use { out ->
                    val buf = ByteArray(64 * 1024)
                    var total = 0L
                    while (true) {
                        val n = input.read(buf)
                        if (n <= 0) break
                        total += n
                        // Checked before writing, so at most 314,572,800 bytes land on disk. A
                        // partly written file stays until the next download clears the folder.
                        if (total > MAX_APK_BYTES) error("файл слишком большой")
                        out.write(buf, 0, n)
                    }
                }
            }
        } finally {
            conn.disconnect()
        }

        // Несовпавший хеш — не ставим.
        val actual = target.inputStream().use { Updates.sha256Hex(it) }
        // Hashed from the file on disk after the connection is closed; on a mismatch the file is
        // deleted before throwing.
        if (!Updates.sumMatches(release.sha256, actual)) {
            target.delete()
            error("контрольная сумма не сошлась")
        }
        return target
    }

    /**
     * Установка сессией PackageInstaller; результат приходит в InstallResultReceiver.
     * При ошибке сессия отменяется.
     */
    private fun install(activity: AppCompatActivity, apk: File) {
        val installer = activity.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        // The session id also serves as the PendingIntent request code, so broadcasts for
        // different sessions stay apart under FLAG_UPDATE_CURRENT.
        val sessionId = installer.createSession(params)
        try {
            installer.openSession(sessionId).use { session ->
                session.openWrite("dorlebex", 0, apk.length()).use { out ->
                    apk.inputStream().use { it.copyTo(out) }
                    // Flushes the written bytes to storage before commit hands the session to the
                    // system.
                    session.fsync(out)
                }
                val intent = Intent(activity, InstallResultReceiver::class.java)
                    .setAction(ACTION_INSTALL_RESULT)
                // From Android 12 a PendingIntent needs an explicit mutability flag. Mutable lets
                // the installer add its status extras to the broadcast.
                val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                    (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                        PendingIntent.FLAG_MUTABLE else 0)
                val pending = PendingIntent.getBroadcast(activity, sessionId, intent, flags)
                session.commit(pending.intentSender)
            }
        } catch (e: Exception) {
            // Wrapped so a failure to abandon cannot hide the original exception, which is
            // rethrown to download.
            runCatching { installer.abandonSession(sessionId) }
            throw e
        }
    }

    private fun say(ctx: Context, text: String) {
        Toast.makeText(ctx, text, Toast.LENGTH_LONG).show()
    }

    private fun fetchText(url: String): String {
        val conn = open(url)
        try {
            conn.inputStream.use { input ->
                val stream = java.io.ByteArrayOutputStream()
                val buf = ByteArray(16 * 1024)
                // Reading stops once the size reaches the cap. The last read can still add up to
                // 16,383 bytes past 262,144, and any text beyond that is dropped without an error.
                while (stream.size() < MAX_MANIFEST_BYTES) {
                    val n = input.read(buf)
                    if (n <= 0) break
                    stream.write(buf, 0, n)
                }
                // Returning from inside use closes the stream, and finally still disconnects.
                return stream.toByteArray().toString(Charsets.UTF_8)
            }
        } finally {
            conn.disconnect()
        }
    }

    /** Открывает соединение; ответ вне 2xx — ошибка. */
    private fun open(url: String): HttpURLConnection {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 15_000
        conn.readTimeout = 30_000
        conn.instanceFollowRedirects = true
        conn.setRequestProperty("User-Agent", "dorlebex-android")
        // Reading responseCode sends the request; redirects have already been followed by then.
        if (conn.responseCode !in 200..299) {
            val code = conn.responseCode
            conn.disconnect()
            error("сервер ответил $code")
        }
        return conn
    }

    /**
     * 300 MiB, which is 314,572,800 bytes.
     */
    private const val MAX_APK_BYTES = 300L * 1024 * 1024
    private const val MAX_MANIFEST_BYTES = 256 * 1024
    private const val DIR = "updates"

    // Один поток: проверки и загрузки идут по очереди.
    private val pool = Executors.newSingleThreadExecutor()
}
