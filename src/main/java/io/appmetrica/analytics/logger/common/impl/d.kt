/*
 * Builds log lines that start with the tag and the calling thread's id and name, then the message
 * formatted with its arguments in the US locale and passed through mask. The Throwable overload
 * appends the stack trace on a new line and hands off to the first overload. If formatting throws,
 * the exception is logged and a masked warning text takes the place of the message.
 */
package io.appmetrica.analytics.logger.common.impl

import android.util.Log
import java.util.Locale

object d {

    @JvmStatic
    fun format(tag: String?, message: String?, vararg args: Any?): String {
        // For tag "T", thread 1 named "main" and message "hi" with no args, the result is "T
        // [1-main] hi", and a null tag prints as "null".
        return "$tag " + String.format(
            Locale.US,
            "[%d-%s] %s",
            Thread.currentThread().id,
            Thread.currentThread().name,
            mask(
                (message ?: "")
                    .takeIf { it.isNotEmpty() && args.isNotEmpty() }
                    ?.let { value ->
                        kotlin.runCatching {
                            // This runs only when the message is non-empty and args are given, so
                            // a message without args is masked as is and a literal % in it is
                            // kept. A bad pattern is caught and logged, and the masked warning
                            // text is then masked again by the outer call.
                            String.format(Locale.US, value, *args)
                        }.getOrElse { e ->
                            mask(
                                "Attention!!! Invalid log format. See exception details above." +
                                        " Message: $value; arguments: ${args.contentToString()}"
                            )
                                .also { logMessage ->
                                    Log.e(
                                        "[LogMessageConstructor]",
                                        logMessage, e
                                    )
                                }
                        }
                    }
                    ?: message
                    ?: ""
            )
        )
    }

    // Applies the shared log message regex and its replacement to non-empty text
    private fun mask(text: String): String =
        if (text.isNotEmpty()) c.a_2.value.replace(text, b.a) else text

    /**
     * Creates message with specified tag, it is formatted from message and other objects
     */

    @JvmStatic
    fun format(tag: String?, e: Throwable?, message: String?, vararg args: Any?): String {
        // The stack trace becomes part of the message, so it goes through String.format too
        // whenever args are given.
        return format(tag, (message ?: "") + '\n' + Log.getStackTraceString(e), *args)
    }

}
