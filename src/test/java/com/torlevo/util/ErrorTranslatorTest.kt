package com.torlevo.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import com.torlevo.stubs.TorleVoTestRunner
import org.junit.Test
import org.junit.runner.RunWith

/** ErrorTranslator's wording for the palm and payment errors. */
@RunWith(TorleVoTestRunner::class)
class ErrorTranslatorTest {

    @Test
    fun translatesByKindOfError() {
        val t = ErrorTranslator::translateForUser
        val network = t("No network connection")
        assertEquals(network, t("java.net.SocketTimeoutException: connect timed out"))
        assertEquals(network, t("Unable to resolve host \"pay.example\""))
        val timeout = t("Identification timeout")
        assertNotEquals(network, timeout)
        assertEquals(timeout, t("Capture timed out"))
        val licence = t("License is invalid")
        assertEquals(licence, t("算法未初始化"))
        val pool = t("Cache pool not initialized")
        assertEquals(pool, t("缓存池未初始化"))
        val noMatch = t("Authentication failed: No matching palm")
        assertEquals(noMatch, t("未找到匹配的模板"))
        assertEquals("Insufficient balance", t("Insufficient balance"))
        val general = t(null)
        assertEquals(general, t("  "))
        assertEquals(6, setOf(network, timeout, licence, pool, noMatch, general).size)
    }
}
