package pro.dorlebex.app

import java.security.MessageDigest
import java.security.SecureRandom

/**
 * S256 PKCE (RFC 7636): verifier, challenge и кодирование base64url без
 * паддинга. CSPRNG — SecureRandom, не java.util.Random.
 */
object Pkce {
    private val random = SecureRandom()

    /** Новый verifier: 32 случайных байта в base64url. */
    fun newVerifier(): String {
        val bytes = ByteArray(32)
        random.nextBytes(bytes)
        return base64Url(bytes)
    }

    /** challenge = BASE64URL-NO-PAD(SHA-256(verifier)) — RFC 7636 §4.2. */
    fun challenge(verifier: String): String =
        base64Url(MessageDigest.getInstance("SHA-256")
            .digest(verifier.toByteArray(Charsets.US_ASCII)))

    /** Алфавит BASE64URL (RFC 4648 §5). */
    private const val ALPHABET =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_"

    /** BASE64URL без паддинга: кодирование по три байта. */
    fun base64Url(data: ByteArray): String = buildString((data.size * 4 + 2) / 3) {
        var i = 0
        while (i < data.size) {
            val b0 = data[i].toInt() and 0xFF
            val b1 = if (i + 1 < data.size) data[i + 1].toInt() and 0xFF else 0
            val b2 = if (i + 2 < data.size) data[i + 2].toInt() and 0xFF else 0
            append(ALPHABET[b0 shr 2])
            append(ALPHABET[((b0 and 0x3) shl 4) or (b1 shr 4)])
            if (i + 1 < data.size) append(ALPHABET[((b1 and 0xF) shl 2) or (b2 shr 6)])
            if (i + 2 < data.size) append(ALPHABET[b2 and 0x3F])
            i += 3
        }
    }
}
