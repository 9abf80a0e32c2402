/*
 * Posts the OAuth code and PKCE verifier as JSON to the server's exchange endpoint. On a 200 reply
 * whose JSON status is in OAuthReturn.CODE_STATUSES, it returns that status with every Set-Cookie
 * value. Any exception gives null, and the connection is always disconnected in finally.
 */
package pro.dorlebex.app

import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * POST /api/auth/oauth/app/exchange. Возвращает пару {status, Set-Cookie}.
 */
internal object OAuthExchange {

    /** null — ошибка сети/сервера, ответ не 200 или статус не из CODE_STATUSES. */
    fun run(serverUrl: String, code: String, verifier: String): ExchangeResult? {
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(serverUrl.trimEnd('/') + "/api/auth/oauth/app/exchange")
                .openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 10000
                readTimeout = 10000
                // Redirects are not followed, so a 3xx reply fails the 200 check and returns null.
                instanceFollowRedirects = false
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("X-Dorlebex-Admin", "1")
            }
            val body = JSONObject().put("code", code).put("verifier", verifier).toString()
            conn.outputStream.use { it.write(body.toByteArray()) }
            if (conn.responseCode != 200) return null
            val json = conn.inputStream.use { readLimited(it) }
            val status = JSONObject(json).optString("status")
            // Принимаем только статусы обмена.
            if (status !in OAuthReturn.CODE_STATUSES) return null
            // Header names are matched ignoring case, and values from all matching keys are
            // flattened into one list.
            val cookies = conn.headerFields.entries
                .filter { it.key.equals("Set-Cookie", ignoreCase = true) }
                .flatMap { it.value }
            ExchangeResult(status, cookies)
        } catch (_: Exception) {
            null
        } finally {
            conn?.disconnect()
        }
    }

    /** Читает не больше MAX_BODY байт ответа. */
    private const val MAX_BODY = 4096
    private fun readLimited(input: InputStream): String {
        val buf = ByteArray(MAX_BODY)
        var total = 0
        // Reads until end of stream or until 4096 bytes are filled; bytes past that are never
        // read.
        while (total < buf.size) {
            val n = input.read(buf, total, buf.size - total)
            if (n < 0) break
            total += n
        }
        // Only the filled part of the buffer is decoded, using the default charset.
        return String(buf, 0, total)
    }
}
