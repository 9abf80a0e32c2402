/*
 * Helpers for a biometric prompt: check whether strong biometrics are available, map prompt error
 * codes to status words, clean up text, and build the script that reports a result to the page.
 * resultScript only returns a call when the nonce matches a strict pattern and the status is a
 * known word, so neither value can contain a quote.
 */
package pro.dorlebex.app

import android.content.Context
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt

object Biometrics {

    private val NONCE = Regex("^[A-Za-z0-9_-]{8,128}$")

    fun validNonce(nonce: String?): Boolean = nonce != null && NONCE.matches(nonce)

    fun statusFor(errorCode: Int): String = when (errorCode) {
        BiometricPrompt.ERROR_USER_CANCELED,
        BiometricPrompt.ERROR_CANCELED,
        BiometricPrompt.ERROR_NEGATIVE_BUTTON -> "cancel"
        BiometricPrompt.ERROR_HW_UNAVAILABLE,
        BiometricPrompt.ERROR_HW_NOT_PRESENT,
        BiometricPrompt.ERROR_NO_BIOMETRICS,
        BiometricPrompt.ERROR_NO_DEVICE_CREDENTIAL -> "unavailable"
        else -> "failed"
    }

    fun available(ctx: Context): Boolean = try {
        BiometricManager.from(ctx)
            .canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) ==
            BiometricManager.BIOMETRIC_SUCCESS
    } catch (_: Exception) { false }

    fun clip(text: String?, max: Int): String {
        // Drops control characters below 32 and DEL, then trims, so clip(" a\tb ", 2) gives "ab".
        val cleaned = (text ?: "").filter { it.code >= 32 && it.code != 127 }.trim()
        return if (cleaned.length > max) cleaned.substring(0, max) else cleaned
    }

    fun resultScript(nonce: String?, status: String): String? {
        if (!validNonce(nonce)) return null
        // An empty status is allowed as well as the three words.
        if (status != "" && status != "cancel" && status != "failed" && status != "unavailable") return null
        return "window.__dorlebexBiometricResult&&window.__dorlebexBiometricResult('$nonce','$status')"
    }
}
