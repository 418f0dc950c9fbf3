package com.algorand.algosdk.v2.client.model

import com.algorand.algosdk.util.Encoder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test

/** Logicsig signatures decoded from the node's JSON compare by content. */
class TransactionSignatureLogicsigTest {

    private fun decode(args: String) = Encoder.decodeFromJson(
        """{"args":[$args],"logic":"ASABAQ==","signature":"c2lnbmF0dXJl"}""",
        TransactionSignatureLogicsig::class.java
    )

    @Test
    fun equalDataWithArgumentsIsEqual() {
        assertEquals(decode("\"AQI=\",\"Aw==\""), decode("\"AQI=\",\"Aw==\""))
        assertNotEquals(decode("\"AQI=\",\"Aw==\""), decode("\"AQI=\",\"BA==\""))
    }
}
