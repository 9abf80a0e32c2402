package pro.dorlebex.app

import org.json.JSONArray
import org.json.JSONObject

/**
 * Чистая логика приёма данных извне: проверка типов и URI, лимиты
 * и сборка JSON-пакетов для захвата и шаринга.
 */
object ShareIntake {

    const val ACTION_QUICK_NOTE = "pro.dorlebex.app.QUICK_NOTE"

    /** Принимается ли текстовый MIME-тип. */
    fun acceptsType(mime: String?): Boolean = mime?.substringBefore(';')?.trim()?.lowercase() == "text/plain"

    /** Принимается ли MIME-тип картинки: любой с префиксом `image/`. */
    fun acceptsImageType(mime: String?): Boolean = mime?.substringBefore(';')?.trim()?.lowercase()?.startsWith("image/") == true

    /**
     * Настоящий MIME картинки по magic-байтам (PNG, JPEG, GIF, WebP).
     * null — формат не распознан.
     */
    fun sniffImage(head: ByteArray, len: Int = head.size): String? {
        // Caps the scan at the buffer size, so a len larger than head cannot index past the end.
        val n = minOf(len, head.size)
        return when {
            head.at(n, 0, 137, 80, 78, 71, 13, 10, 26, 10) -> "image/png"
            head.at(n, 0, 0xff, 0xd8, 0xff) -> "image/jpeg"
            // Both GIF version variants are accepted at offset 4 after the common four-byte
            // prefix.
            head.at(n, 0, 71, 73, 70, 56) && (head.at(n, 4, 55, 97) || head.at(n, 4, 57, 97)) -> "image/gif"
            // The container signature sits at offset 0 and the format tag at offset 8, so at least
            // 12 bytes must have been read.
            head.at(n, 0, 82, 73, 70, 70) && head.at(n, 8, 87, 69, 66, 80) -> "image/webp"
            else -> null
        }
    }

    /**
     * The signature must fit within the first n bytes before any byte is read. Each byte is masked
     * with 0xff because Kotlin Byte is signed, and 0xd8 would otherwise read as negative.
     */
    private fun ByteArray.at(n: Int, i: Int, vararg sig: Int) =
        i + sig.size <= n && sig.indices.all { (this[i + it].toInt() and 0xff) == sig[it] }

    /** Число чанков загрузки для файла размера [size]. */
    fun chunkCount(size: Long): Int = ((size + CHUNK_BYTES - 1) / CHUNK_BYTES).toInt()

    /**
     * chunkCount rounds up: 262145 bytes gives 2 chunks, 262144 gives 1, and 0 gives 0.
     */
    const val CHUNK_BYTES = 256 * 1024

    const val MAX_TEXT = 20_000
    const val MAX_TITLE = 200

    /** Лимит одного вложения. */
    const val MAX_FILE_BYTES = 25L * 1024 * 1024

    /** Лимит суммарного размера вложений. */
    const val MAX_TOTAL_BYTES = 100L * 1024 * 1024

    /** Максимальное число вложений. */
    const val MAX_FILES = 10

    /** Допустим только `content`-URI с непустым authority, не принадлежащим самому приложению. */
    fun uriAllowed(scheme: String?, authority: String?, ownAuthority: String): Boolean =
        scheme?.lowercase() == "content" && !authority.isNullOrEmpty() && !authority.equals(ownAuthority, ignoreCase = true)

    fun captureJson(): String = JSONObject().put("kind", "capture").toString()

    /** Share-JSON: заголовок, текст и до [MAX_FILES] вложений. Пустой share
     *  без вложений не собирается (null). */
    fun shareJson(subject: String?, text: String?, files: List<Staged> = emptyList()): String? {
        val body = clip(text, MAX_TEXT)
        val title = clip(subject, MAX_TITLE)
        // Blank text and title with no files yield null. Files alone are enough to build a share.
        if (body.isBlank() && title.isBlank() && files.isEmpty()) return null
        val json = JSONObject().put("kind", "share").put("title", title).put("text", body)
        if (files.isNotEmpty()) {
            json.put("files", JSONArray().apply {
                // Files beyond MAX_FILES are dropped silently. Text and title are already clipped
                // above.
                files.take(MAX_FILES).forEach {
                    put(JSONObject().put("id", it.id).put("mime", it.mime).put("size", it.size))
                }
            })
        }
        return json.toString()
    }

    /** Усечение по символам с защитой суррогатной пары: отрезанная на границе
     *  вторая половина эмодзи иначе уезжает на сервер разорванным. */
    fun clip(raw: String?, max: Int): String = when {
        raw == null -> ""
        raw.length <= max -> raw
        // Drops a trailing high surrogate so a pair is never split. With max = 5 and a pair at
        // indices 4–5, 4 chars are kept. Requires max ≥ 1 whenever raw is longer than max.
        Character.isHighSurrogate(raw[max - 1]) -> raw.substring(0, max - 1)
        else -> raw.substring(0, max)
    }

    /**
     * Точка входа на сервере для пакета:
     *  • `?share=1`   — шаринг;
     *  • `?capture=1` — всё остальное.
     */
    fun entryUrl(server: String, kind: String): String {
        // Any kind other than "share" maps to capture, including "" from kindOf on bad JSON.
        val flag = if (kind == "share") "share=1" else "capture=1"
        return "${server.trimEnd('/')}/?$flag"
    }

    /** kind пакета (`captureJson()` → "capture", `shareJson()` → "share"); при ошибке разбора — "". */
    fun kindOf(json: String): String = runCatching { JSONObject(json).optString("kind") }.getOrDefault("")

    /** Подготовленное к отправке вложение. */
    class Staged(val id: String, val mime: String, val size: Long)
}
