package pro.dorlebex.app

import java.net.URI
import java.net.URLDecoder
import java.util.Locale

/**
 * Pure, Android-free download rules - size caps, filename and MIME sanitizing,
 * origin matching. No native deps, so these are unit-testable off-device.
 */
object DownloadRules {
    /** Total single-file cap. */
    const val MAX_BYTES: Long = 256L * 1024 * 1024  // 256 MiB
    /** Decoded-byte cap per chunk. */
    const val MAX_CHUNK_BYTES = 2 * 1024 * 1024  // 2 MiB
    /** An over-long base64 chunk is refused before decode. */
    const val MAX_CHUNK_CHARS = 2_797_228
    const val MAX_OPEN = 4
    /** Filename length cap. */
    private const val MAX_NAME = 150
    const val FALLBACK_NAME = "dorlebex-file"
    const val GENERIC_MIME = "application/octet-stream"
    /** Characters a portable filename cannot contain. */
    private val RESERVED = setOf('<', '>', ':', '"', '|', '?', '*', '/', '\\')
    /** Installable extensions -> neutralized so tap-to-open can never hand an APK/DEX
     *  to a package installer. */
    private val DANGEROUS_EXT = setOf("apk", "xapk", "apks", "aab", "dex")

    /** Neutralize a server-provided filename: replace control, bidi-override and reserved
     *  characters, collapse dot runs, trim edge dots/whitespace, cap length. */
    fun sanitizeName(raw: String?): String {
        // Null, empty or whitespace-only input gets the fallback name.
        if (raw.isNullOrBlank()) return FALLBACK_NAME
        val sb = StringBuilder(raw.length)
        for (c in raw) {
            // Replace control + the bidi chars used to disguise an executable's real
            // extension, and every reserved path character.
            val bad = c < ' ' || c.code == 0x7F
                || c.code in 0x202A..0x202E   // bidi embed/override (RLO spoofing)
                || c.code in 0x2066..0x2069   // bidi isolates
                || c in RESERVED
            // Each bad character becomes one '_', so "a/b:c" gives "a_b_c" with the same length.
            sb.append(if (bad) '_' else c)
        }
        var name = sb.toString()
        // Collapse any ".." so traversal text cannot survive, then strip leading and
        // trailing dots and whitespace.
        name = name.replace(Regex("\\.{2,}"), ".")
        // "..evil.." collapses to ".evil." and is then trimmed to "evil".
        name = name.trim { it == '.' || it.isWhitespace() }
        if (name.isEmpty()) return FALLBACK_NAME
        // Clamp length, preserving a short extension so the type still reads.
        if (name.length > MAX_NAME) {
            val dot = name.lastIndexOf('.')
            // The extension is kept only if the last dot is not at index 0 and the suffix, dot
            // included, is at most 12 chars. The result is exactly 150 chars.
            val ext = if (dot > 0 && name.length - dot <= 12) name.substring(dot) else ""
            name = name.substring(0, MAX_NAME - ext.length) + ext
        }
        // Neutralize-to-.bin any installable extension.
        val dot2 = name.lastIndexOf('.')
        if (dot2 >= 0) {
            val ext = name.substring(dot2 + 1).lowercase(Locale.ROOT)
            // "app.APK" becomes "app.APK.bin". This runs after the clamp, so a result can reach
            // 154 chars.
            if (ext in DANGEROUS_EXT) name += ".bin"
        }
        return name
    }

    /** Final MIME for a saved file: derive from the extension, else validate the declared
     *  MIME, else octet-stream. The APK installer MIME is always replaced by octet-stream. */
    fun mimeFor(name: String, declared: String?): String {
        // A known extension wins over the declared type; no dot gives "", which is not in the map.
        val ext = name.substringAfterLast('.', "").lowercase(Locale.ROOT)
        EXT_MIME[ext]?.let { return it }
        // Parameters are dropped: "Text/HTML; charset=UTF-8" gives "text/html".
        val d = declared?.substringBefore(';')?.trim()?.lowercase(Locale.ROOT).orEmpty()
        if (d.isEmpty() || !MIME_SHAPE.matches(d) || '*' in d) return GENERIC_MIME
        if (d == "application/vnd.android.package-archive") return GENERIC_MIME
        return d
    }

    // True when both URLs are http(s) with the same host (case-insensitive) and the same
    // effective port; default ports fold (https->443, http->80).
    fun isOwnUrl(url: String?, serverUrl: String?): Boolean {
        val u = parse(url) ?: return false
        val s = parse(serverUrl) ?: return false
        return u.host.equals(s.host, ignoreCase = true) && effectivePort(u) == effectivePort(s)
    }

    /** Parse to an http(s) URI with a host, else null. */
    private fun parse(url: String?): URI? {
        if (url.isNullOrBlank()) return null
        val u = runCatching { URI(url.trim()) }.getOrNull() ?: return null
        val scheme = u.scheme?.lowercase(Locale.ROOT)
        if (scheme != "http" && scheme != "https") return null
        val host = u.host
        // URI.host is null when the authority does not parse as a host, so such URLs are refused.
        if (host.isNullOrEmpty()) return null
        return u
    }

    private fun effectivePort(u: URI): Int = when {
        u.port >= 0 -> u.port
        u.scheme.equals("https", ignoreCase = true) -> 443
        else -> 80
    }

    /** Extract a filename from a Content-Disposition header (RFC 5987 `filename*` wins over
     *  `filename=`). Returns the RAW string - the caller passes it to sanitizeName().
     *  Null if absent. */
    fun nameFromDisposition(header: String?): String? {
        if (header.isNullOrBlank()) return null
        // filename*=UTF-8''na%C3%AFve.txt captures na%C3%AFve.txt, which decodes to "naïve.txt".
        val star = Regex("filename\\*\\s*=\\s*[^']*'[^']*'([^;]+)", RegexOption.IGNORE_CASE)
            .find(header)
        if (star != null) {
            val enc = star.groupValues[1].trim().trim('"')
            // URLDecoder turns '+' into a space, and a bad escape gives null.
            val decoded = runCatching { URLDecoder.decode(enc, "UTF-8") }.getOrNull()
            // A failed or blank decode falls through to plain filename=.
            if (!decoded.isNullOrBlank()) return decoded
        }
        // Surrounding quotes are dropped and the value stops at ';' or '"'. The '*' keeps this
        // from matching filename*=.
        val plain = Regex("filename\\s*=\\s*\"?([^\";]+)\"?", RegexOption.IGNORE_CASE)
            .find(header)
        return plain?.groupValues?.get(1)?.trim()?.takeIf { it.isNotEmpty() }
    }

    private val EXT_MIME = mapOf(
        "md" to "text/markdown",
        "txt" to "text/plain",
        "html" to "text/html",
        "htm" to "text/html",
        "csv" to "text/csv",
        "json" to "application/json",
        "zip" to "application/zip",
        "pdf" to "application/pdf",
        "png" to "image/png",
        "jpg" to "image/jpeg",
        "jpeg" to "image/jpeg",
        "gif" to "image/gif",
        "webp" to "image/webp",
        "svg" to "image/svg+xml",
        "mp3" to "audio/mpeg",
        "mp4" to "video/mp4",
        "webm" to "video/webm"
    )
    /**
     * Lowercase only, which holds because the declared type is lowercased first.
     */
    private val MIME_SHAPE = Regex("^[a-z0-9][a-z0-9!#\$&^_.+-]*/[a-z0-9][a-z0-9!#\$&^_.+-]*\$")

    /** A base64 chunk longer than MAX_CHUNK_CHARS is refused before decode. */
    fun chunkTooLong(chars: Int): Boolean = chars > MAX_CHUNK_CHARS
}
