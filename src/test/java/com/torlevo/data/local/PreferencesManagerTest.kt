package com.torlevo.data.local

import com.torlevo.TorleVoApplication
import com.torlevo.data.local.PreferencesManager.Companion.DEFAULT_MAINNET_URL
import com.torlevo.data.local.PreferencesManager.Companion.DEFAULT_PRIVATENET_URL
import com.torlevo.data.local.PreferencesManager.Companion.DEFAULT_TESTNET_URL
import com.torlevo.data.local.PreferencesManager.Companion.MAINNET_EXPLORER_URL
import com.torlevo.data.local.PreferencesManager.Companion.NETWORK_MAINNET
import com.torlevo.data.local.PreferencesManager.Companion.NETWORK_PRIVATENET
import com.torlevo.data.local.PreferencesManager.Companion.NETWORK_TESTNET
import com.torlevo.data.local.PreferencesManager.Companion.TESTNET_EXPLORER_URL
import com.torlevo.stubs.TorleVoTestRunner
import com.torlevo.ui.Merchant
import com.torlevo.ui.Transaction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

/** The app's PreferencesManager: users, merchants, transactions, node settings and explorer links. */
@RunWith(TorleVoTestRunner::class)
class PreferencesManagerTest {
    private val prefs = (RuntimeEnvironment.getApplication() as TorleVoApplication).preferencesManager

    @Test
    fun keepsFindsAndDeletesUsers() {
        prefs.saveUser("u1", "ADDR1", "key1", "words one", "Ann", "111", "p1")
        prefs.saveUser("u2", "ADDR2", "key2", "words two", "Bob", "222", "p2")
        prefs.saveUser("u1", "ADDR1", "key1b", "words one", "Ann B", "111", "p1")
        assertEquals(listOf("u1", "u2"), prefs.getAllUserIds())
        assertEquals(listOf("ADDR1", "key1b", "words one", "Ann B", "111", "p1"),
            listOf(prefs.getWalletAddress("u1"), prefs.getPrivateKey("u1"), prefs.getMnemonic("u1"),
                prefs.getUserName("u1"), prefs.getUserPhone("u1"), prefs.getPalmId("u1")))
        assertEquals("u2", prefs.getUserByPalmId("p2"))
        assertNull(prefs.getUserByPalmId("p9"))
        assertTrue(prefs.userExists("u1"))
        // An id with a comma stays one user, found by its palm
        prefs.saveUser("u3, east", "ADDR3", "key3", "words three", "Cy", "333", "p3")
        assertEquals("u3, east", prefs.getUserByPalmId("p3"))
        prefs.deleteUser("u3, east")
        prefs.deleteUser("u1")
        assertFalse(prefs.userExists("u1"))
        assertNull(prefs.getPrivateKey("u1"))
        assertNull(prefs.getMnemonic("u1"))
        assertEquals(listOf("u2"), prefs.getAllUserIds())
    }

    @Test
    fun deletingTheActiveMerchantClearsIt() {
        prefs.saveMerchant("Cafe", "A1")
        prefs.saveMerchant("Shop", "S1")
        prefs.saveMerchant("Cafe", "A2")
        assertEquals(listOf(Merchant("Cafe", "A2"), Merchant("Shop", "S1")), prefs.getAllMerchants())
        prefs.saveMerchant("Acme, Inc.", "C1")
        assertEquals(Merchant("Acme, Inc.", "C1"), prefs.getAllMerchants().last())
        prefs.deleteMerchant("Acme, Inc.")
        assertEquals(2, prefs.getMerchantCount())
        prefs.setActiveMerchant("Shop", "S1")
        prefs.deleteMerchant("Cafe")
        assertEquals("Shop", prefs.getActiveMerchantName())
        prefs.deleteMerchant("Shop")
        assertNull(prefs.getActiveMerchantName())
        assertNull(prefs.getActiveMerchantAddress())
        assertTrue(prefs.getAllMerchants().isEmpty())
    }

    @Test
    fun storesAndClearsTransactions() {
        val before = System.currentTimeMillis()
        prefs.saveTransaction("tx1", "FROM", "TO", 1.5, "lunch", "Cafe")
        prefs.saveTransaction("tx2", "FROM", "TO", 2.0, "a|b", "Cafe")
        val saved = prefs.getAllTransactions()
        assertEquals(1, saved.size)
        assertEquals(Transaction("tx1", "FROM", "TO", 1.5, "lunch", saved[0].timestamp, "Cafe"), saved[0])
        assertTrue(saved[0].timestamp in before..System.currentTimeMillis())
        prefs.clearTransactionHistory()
        assertTrue(prefs.getAllTransactions().isEmpty())
        assertTrue(prefs.getAllTransactionIds().isEmpty())
    }

    @Test
    fun nodeSettingsHaveDefaultsAndPerNetworkValues() {
        assertEquals(listOf(DEFAULT_TESTNET_URL, "443", ""),
            listOf(prefs.getAlgorandNodeUrl(), prefs.getAlgorandPort(), prefs.getAlgorandApiToken()))
        prefs.setAlgorandNodeUrl("http://127.0.0.1")
        prefs.setAlgorandPort("8980")
        prefs.setAlgorandApiToken("tok")
        assertEquals(listOf("http://127.0.0.1", "8980", "tok"),
            listOf(prefs.getAlgorandNodeUrl(), prefs.getAlgorandPort(), prefs.getAlgorandApiToken()))

        fun config(network: String) = listOf(prefs.getNetworkNodeUrl(network), prefs.getNetworkNodePort(network), prefs.getNetworkApiToken(network))
        assertEquals(listOf(DEFAULT_TESTNET_URL, "443", ""), config(NETWORK_TESTNET))
        assertEquals(listOf(DEFAULT_MAINNET_URL, "443", ""), config(NETWORK_MAINNET))
        assertEquals(listOf(DEFAULT_PRIVATENET_URL, "4001", ""), config(NETWORK_PRIVATENET))
        prefs.setNetworkNodeConfig(NETWORK_PRIVATENET, "http://127.0.0.1", "4002", "pt")
        prefs.setNetworkNodeConfig("othernet", "http://127.0.0.2", "1", "x")
        assertEquals(listOf(DEFAULT_TESTNET_URL, "443", ""), config("othernet"))
        assertEquals(listOf(DEFAULT_TESTNET_URL, "443", ""), config(NETWORK_TESTNET))
        assertEquals(NETWORK_TESTNET, prefs.getNetworkType())
        prefs.setNetworkType(NETWORK_PRIVATENET)
        assertEquals(listOf("http://127.0.0.1", "4002", "pt"),
            listOf(prefs.getCurrentNetworkNodeUrl(), prefs.getCurrentNetworkNodePort(), prefs.getCurrentNetworkApiToken()))
    }

    @Test
    fun explorerUrlFollowsTheNetwork() {
        assertEquals(TESTNET_EXPLORER_URL + "T1", prefs.getExplorerUrl("T1"))
        prefs.setNetworkType(NETWORK_MAINNET)
        assertEquals(MAINNET_EXPLORER_URL + "T1", prefs.getExplorerUrl("T1"))
        prefs.setNetworkType(NETWORK_PRIVATENET)
        assertEquals("", prefs.getExplorerUrl("T1"))
        prefs.setPrivateNetExplorerUrl("http://127.0.0.1:8080/tx/")
        assertEquals("http://127.0.0.1:8080/tx/T1", prefs.getExplorerUrl("T1"))
        prefs.setNetworkType("othernet")
        assertEquals(TESTNET_EXPLORER_URL + "T1", prefs.getExplorerUrl("T1"))
    }
}
