package com.torlevo.util

/**
 * Turns the error messages of the palm and payment flows into wording for the user
 */
object ErrorTranslator {

    private const val MSG_NETWORK = "Cannot reach the server. Please check the network connection and try again."
    private const val MSG_SCAN_TIMEOUT = "No palm was captured in time. Please hold your hand above the sensor and try again."
    private const val MSG_ALGORITHM = "The palm scanner is not ready: its algorithm is not initialized or licensed."
    private const val MSG_CACHE_POOL = "The palm database is not ready. Please restart the app and try again."
    private const val MSG_NO_MATCH = "Palm not recognized. Please try again or register first."
    private const val MSG_GENERAL = "Something went wrong. Please try again."

    /**
     * Matches by substring, so wrapped messages such as "Authentication failed: No matching palm"
     * are recognised. The SDK's Chinese messageTip texts are matched as well, since enrollment
     * failures pass them on. Network checks come first, so a "SocketTimeoutException" counts as a
     * network failure rather than a scan timeout.
     */
    fun translateForUser(message: String?): String {
        if (message.isNullOrBlank()) return MSG_GENERAL
        return when {
            containsAny(
                message, "No network connection", "UnknownHost", "Unable to resolve host",
                "ConnectException", "Failed to connect", "Connection refused", "SocketTimeout"
            ) -> MSG_NETWORK
            containsAny(message, "timeout", "timed out") -> MSG_SCAN_TIMEOUT
            containsAny(
                message, "Algorithm not initialized", "License is invalid", "License not found",
                "License file does not exist", "算法未初始化", "许可证无效", "许可证未找到", "证书文件不存在"
            ) -> MSG_ALGORITHM
            containsAny(message, "Cache pool not initialized", "缓存池未初始化") -> MSG_CACHE_POOL
            containsAny(message, "No matching template found", "No matching palm", "未找到匹配的模板") -> MSG_NO_MATCH
            else -> message
        }
    }

    private fun containsAny(message: String, vararg parts: String): Boolean =
        parts.any { message.contains(it, ignoreCase = true) }
}
