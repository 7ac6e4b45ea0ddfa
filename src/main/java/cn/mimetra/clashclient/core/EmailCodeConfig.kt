/*
 * Parses the optional "emailCode" object of a meta JSON document into settings, using defaults
 * when the object or any field is missing. Out-of-range numbers are never kept.
 */
package cn.mimetra.clashclient.core

import org.json.JSONObject

data class EmailCodeConfig(
    val enabled: Boolean = false,
    val resendSeconds: Int = DEFAULT_RESEND_SECONDS,
    val codeLength: Int = DEFAULT_CODE_LENGTH,
    val resetUrl: String = "",
    val loginUrl: String = ""
) {
    companion object {
        const val DEFAULT_RESEND_SECONDS = 60
        const val DEFAULT_CODE_LENGTH = 6
        const val MIN_RESEND_SECONDS = 30
        const val MAX_RESEND_SECONDS = 3600
        const val MIN_CODE_LENGTH = 4
        const val MAX_CODE_LENGTH = 10

        fun fromMeta(meta: JSONObject?): EmailCodeConfig {
            val emailCode = meta?.optJSONObject("emailCode") ?: return EmailCodeConfig()
            return EmailCodeConfig(
                enabled = emailCode.optBoolean("enabled", false),
                resendSeconds = emailCode.optInt("resendSeconds", DEFAULT_RESEND_SECONDS)
                    .coerceIn(MIN_RESEND_SECONDS, MAX_RESEND_SECONDS),
                codeLength = emailCode.optInt("codeLength", DEFAULT_CODE_LENGTH)
                    .let { if (it in MIN_CODE_LENGTH..MAX_CODE_LENGTH) it else DEFAULT_CODE_LENGTH },
                resetUrl = emailCode.optString("resetUrl").trim(),
                loginUrl = emailCode.optString("loginUrl").trim()
            )
        }
    }
}
