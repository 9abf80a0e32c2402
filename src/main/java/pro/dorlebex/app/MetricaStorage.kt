package pro.dorlebex.app

import android.content.Context
import java.io.File

/**
 * Удаляет собственное хранилище AppMetrica из каталогов приложения.
 */
object MetricaStorage {

    /** Удаляет файлы AppMetrica из каталогов files, no_backup и databases. */
    fun wipe(ctx: Context) {
        wipe(
            ctx.filesDir,
            ctx.noBackupFilesDir,
            runCatching { ctx.getDatabasePath("probe").parentFile }.getOrNull(),
        )
    }

    /** Ядро wipe(Context): сносит подкаталог appmetrica и файлы AppMetrica
     *  во всех трёх корневых каталогах хранилища приложения. */
    fun wipe(filesDir: File?, noBackupDir: File?, databasesDir: File?) {
        // Подкаталог appmetrica сносится целиком.
        noBackupDir?.let { File(it, "appmetrica").deleteRecursively() }
        listOfNotNull(filesDir, noBackupDir, databasesDir).forEach { dir ->
            dir.listFiles()?.forEach { f ->
                if (!f.isFile) return@forEach
                if (isMetricaFile(f.name)) f.delete()
            }
        }
    }

    /** Метрика'шное имя (без SQLite-суффикса): точное совпадение, component_-файл или db_metrica_-база. */
    internal fun isMetricaFile(name: String): Boolean {
        val base = SQLITE_SUFFIXES.drop(1).firstOrNull { name.endsWith(it) }
            ?.let { name.removeSuffix(it) } ?: name
        return base in EXACT ||
                (base.startsWith("component_") && base.endsWith(".db")) ||
                base.startsWith(DB_PREFIX)
    }

    private val EXACT = setOf(
        "metrica_client_data.db", "client.db", "auto_inapp.db",
        "metrica_data.db", "metrica_aip.db",
        "appmetrica_vital.dat", "metrica_service_settings.dat",
        "appmetrica_vital_main.dat",
    )
    private const val DB_PREFIX = "db_metrica_"
    private val SQLITE_SUFFIXES = listOf("", "-journal", "-wal", "-shm")
}
