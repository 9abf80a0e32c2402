package pro.dorlebex.app

import org.json.JSONObject
import java.io.InputStream
import java.net.URL
import java.security.MessageDigest

/**
 * Манифест обновлений и правила выбора версии.
 */
object Updates {

    const val HOST = "updates.example"

    fun manifestUrl(): String = "https://$HOST/v1/stable/android.json"

    private val ALLOWED_HOSTS = setOf(HOST, "github.com")
    private val SHA256 = Regex("^[0-9a-f]{64}$")

    /** Нормализует строку версии. */
    fun normalizeVersion(version: String): String = version.trim().removePrefix("v").removePrefix("V")

    /**
     * Новее ли latest, чем current.
     */
    fun isNewer(latest: String, current: String): Boolean =
        compareVersions(latest, current) > 0

    /**
     * Сравнение версий: сначала числовые части base, затем предрелизный
     * суффикс. Версия без суффикса старше той же base с суффиксом.
     * Отсутствующая числовая часть считается нулём.
     */
    fun compareVersions(a: String, b: String): Int {
        val (aBase, aPre) = splitPre(normalizeVersion(a))
        val (bBase, bPre) = splitPre(normalizeVersion(b))
        val aParts = aBase.split('.').map { it.toIntOrNull() ?: 0 }
        val bParts = bBase.split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(aParts.size, bParts.size)) {
            val x = aParts.getOrNull(i) ?: 0
            val y = bParts.getOrNull(i) ?: 0
            if (x != y) return if (x > y) 1 else -1
        }
        return when {
            aPre.isEmpty() && bPre.isEmpty() -> 0
            aPre.isEmpty() -> 1 // без суффикса старше prerelease с той же base
            bPre.isEmpty() -> -1
            else -> comparePre(aPre, bPre)
        }
    }

    /** Разрезает версию на числовую base ("2.0.0") и суффикс ("beta.11"). */
    private fun splitPre(v: String): Pair<String, String> {
        val i = v.indexOf('-')
        return if (i < 0) v to "" else v.substring(0, i) to v.substring(i + 1)
    }

    /** Сравнивает две непустые prerelease-строки по идентификаторам. */
    private fun comparePre(a: String, b: String): Int {
        val aIds = a.split('.')
        val bIds = b.split('.')
        for (i in 0 until maxOf(aIds.size, bIds.size)) {
            val ai = aIds.getOrNull(i) ?: return -1 // короче значит младше
            val bi = bIds.getOrNull(i) ?: return 1
            val an = ai.toIntOrNull()
            val bn = bi.toIntOrNull()
            val cmp = when {
                an != null && bn != null -> an.compareTo(bn)
                an != null -> -1 // числовой id младше буквенного
                bn != null -> 1
                else -> ai.compareTo(bi)
            }
            if (cmp != 0) return if (cmp > 0) 1 else -1
        }
        return 0
    }

    /**
     * Разбирает манифест и решает, обновляться ли. Не трогает сеть.
     *
     * @param manifestJson тело android.json
     * @param currentVersion версия установленного приложения
     * @param sdkInt версия системы, сравнивается с minSdk релиза
     */
    fun verdict(manifestJson: String, currentVersion: String, sdkInt: Int): UpdateVerdict {
        val release = try {
            parse(manifestJson)
        } catch (e: Exception) {
            return UpdateVerdict.Broken(e.message ?: "манифест не разобрался")
        }
        if (!isNewer(release.version, currentVersion)) return UpdateVerdict.UpToDate
        if (sdkInt < release.minSdk) return UpdateVerdict.SystemTooOld(release, sdkInt)
        return UpdateVerdict.Available(release)
    }

    /**
     * Разбирает JSON манифеста. Бросает IllegalArgumentException, если нет
     * версии, надёжного url, sha256 или положительного minSdk.
     */
    fun parse(manifestJson: String): Release {
        val json = JSONObject(manifestJson)
        val version = normalizeVersion(json.optString("version"))
        require(version.isNotEmpty()) { "в манифесте нет версии" }
        val url = json.optString("url").trim()
        requireTrustedUrl(url)
        val sha256 = json.optString("sha256").trim().lowercase()
        require(SHA256.matches(sha256)) { "sha256 в манифесте не похож на хеш" }
        require(json.has("minSdk")) { "в манифесте нет minSdk" }
        val minSdk = json.optInt("minSdk", 0)
        require(minSdk > 0) { "minSdk должен быть положительным" }
        val notes = json.optString("notes").trim()
        val minServer = json.optString("minServer").trim().takeIf { it.isNotEmpty() }
            ?.let { normalizeVersion(it) }
        return Release(version, notes, url, sha256, minSdk, minServer)
    }

    /**
     * Адрес обновления должен быть по https, без имени пользователя
     * и вести на разрешённый хост.
     */
    private fun requireTrustedUrl(url: String) {
        val parsed = try {
            URL(url)
        } catch (_: Exception) {
            throw IllegalArgumentException("адрес обновления не разбирается")
        }
        require(parsed.protocol.equals("https", ignoreCase = true)) {
            "адрес обновления должен быть по https"
        }
        require(parsed.userInfo == null) { "в адресе обновления не бывает имени пользователя" }
        val host = parsed.host.orEmpty().lowercase()
        require(host in ALLOWED_HOSTS) { "обновление можно брать только с " + ALLOWED_HOSTS + ", а не с " + host }
    }

    /** sha256 потока строкой. */
    fun sha256Hex(input: InputStream): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(64 * 1024)
        while (true) {
            val read = input.read(buffer)
            if (read <= 0) break
            digest.update(buffer, 0, read)
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /** Совпадает ли скачанное с тем, что обещал манифест. */
    fun sumMatches(expected: String, actual: String): Boolean {
        val e = expected.trim().lowercase()
        val a = actual.trim().lowercase()
        return e == a && a.matches(SHA256)
    }

    /** Имя кэш-файла под версию. */
    fun apkFileName(version: String): String = "appname-${normalizeVersion(version)}.apk"
}
