package com.torlevo.algorand

import com.sun.net.httpserver.HttpContext
import com.sun.net.httpserver.HttpServer
import com.torlevo.TestSupport
import com.torlevo.TorleVoApplication
import com.torlevo.stubs.NodeServer
import com.torlevo.stubs.TorleVoTestRunner
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

/** AlgorandManager's wallet calls, as the app configures it, against the node stand-in. */
@RunWith(TorleVoTestRunner::class)
class AlgorandManagerTest {
    private lateinit var node: HttpServer
    private lateinit var manager: AlgorandManager
    private var port = 0

    @Before
    fun setUp() {
        node = NodeServer.start(0)
        port = node.address.port
        val app = RuntimeEnvironment.getApplication() as TorleVoApplication
        app.preferencesManager.setAlgorandNodeUrl("http://127.0.0.1")
        app.preferencesManager.setAlgorandPort(port.toString())
        app.preferencesManager.setAlgorandApiToken("")
        app.initializeAlgorandManager()
        manager = app.algorandManager
    }

    @After
    fun tearDown() = node.stop(0)

    @Test
    fun paysBetweenAccountsAndLooksUpTheTransaction() = runBlocking {
        val sender = manager.createAccount()
        val receiver = manager.createAccount()
        TestSupport.dispense(port, sender.address, 5_000_000)
        assertEquals(5_000_000L, manager.getBalance(sender.address).getOrThrow())

        val result = manager.sendAtomicPayment(sender.mnemonic, receiver.address, 1.25, "coffee").getOrThrow()
        assertTrue(result.confirmed)
        val tx = manager.getTransaction(result.txId).getOrThrow()
        assertTrue(tx.confirmedRound > 0)
        assertEquals(1_250_000L, tx.txn.tx.amount.toLong())
        assertEquals(receiver.address, tx.txn.tx.receiver.toString())
        val fee = tx.txn.tx.fee.toLong()
        assertTrue(fee >= 1000)
        assertEquals(5_000_000L - 1_250_000L - fee, manager.getBalance(sender.address).getOrThrow())
        assertEquals(1_250_000L, manager.getBalance(receiver.address).getOrThrow())
        assertEquals("Connected successfully. Last round: ${tx.confirmedRound}", manager.testConnection().getOrThrow())
    }

    @Test
    fun failedStatusPollsDoNotFailAConfirmedPayment() = runBlocking {
        val sender = manager.createAccount()
        val receiver = manager.createAccount()
        TestSupport.dispense(port, sender.address, 5_000_000)
        // The node drops its first two status answers, then answers again.
        var dropped = 0
        lateinit var polls: HttpContext
        polls = node.createContext("/v2/transactions/pending/") { exchange ->
            if (++dropped == 2) node.removeContext(polls)
            exchange.close()
        }
        assertTrue(manager.sendAtomicPayment(sender.mnemonic, receiver.address, 1.0).getOrThrow().confirmed)
        assertEquals(1_000_000L, manager.getBalance(receiver.address).getOrThrow())
    }

    @Test
    fun refusesMalformedAddressesAndOverspending() = runBlocking {
        val sender = manager.createAccount()
        val receiver = manager.createAccount()
        assertTrue(manager.getBalance("NOT-AN-ADDRESS").isFailure)
        assertTrue(manager.isValidAddress(receiver.address))
        // One character changed: the checksum no longer matches
        assertFalse(manager.isValidAddress((if (receiver.address[0] == 'A') "B" else "A") + receiver.address.drop(1)))
        assertFalse(manager.isValidAddress("NOT-AN-ADDRESS"))
        TestSupport.dispense(port, sender.address, 1_000_000)
        val refused = manager.sendAtomicPayment(sender.mnemonic, receiver.address, 2.0)
        assertTrue(refused.isFailure)
        assertTrue(refused.exceptionOrNull()!!.message!!.startsWith("Failed to submit transaction"))
        assertEquals(1_000_000L, manager.getBalance(sender.address).getOrThrow())
    }

    @Test
    fun convertsBetweenAlgosAndMicroAlgosRounding() {
        assertEquals(2.5, manager.microAlgosToAlgos(2_500_000), 0.0)
        assertEquals(100_000L, manager.algosToMicroAlgos(0.1))
        // Rounded to the nearest microAlgo, not cut off
        assertEquals(1L, manager.algosToMicroAlgos(0.0000007))
        assertEquals(0L, manager.algosToMicroAlgos(0.0000004))
    }
}
