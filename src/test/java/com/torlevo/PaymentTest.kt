package com.torlevo

import android.app.Activity
import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.sun.net.httpserver.HttpServer
import com.torlevo.data.AuthResult
import com.torlevo.algorand.AccountInfo
import com.torlevo.stubs.NodeServer
import com.torlevo.stubs.PayServer
import com.torlevo.stubs.TorleVoTestRunner
import com.torlevo.ui.PalmScanActivity
import com.torlevo.ui.PaymentActivity
import com.torlevo.ui.PaymentResultActivity
import com.torlevo.ui.RegisterActivity
import java.time.Duration
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Payment: PaymentActivity, the palm scan, the node's balance and payment, the result screen. */
@RunWith(TorleVoTestRunner::class)
class PaymentTest {

    private val app = RuntimeEnvironment.getApplication() as TorleVoApplication
    private val prefs get() = app.preferencesManager
    private lateinit var node: HttpServer
    private var payServer: HttpServer? = null
    private lateinit var merchant: String

    @Before
    fun setUp() {
        TestSupport.setSdkInitialised(true)
        TestSupport.resetPalmPool(app)
        TestSupport.showFrame(TestSupport.palmFrame(1))
        node = NodeServer.start(0)
        prefs.setAlgorandNodeUrl("http://127.0.0.1")
        prefs.setAlgorandPort(node.address.port.toString())
        prefs.setAlgorandApiToken("")
        app.initializeAlgorandManager()
        merchant = app.algorandManager.createAccount().address
        prefs.setActiveMerchant("Corner Shop", merchant)
    }

    @After
    fun tearDown() {
        node.stop(0)
        payServer?.stop(0)
    }

    /** Enrols the palm on the sensor as the scan screen does; gives back its token and a wallet funded on the node. */
    private fun enrolPalm(algos: Long): Pair<String, AccountInfo> {
        val token = runBlocking { app.palmVeinManager.registerPalm(null, { _, _ -> }, null) }.getOrThrow()
        val wallet = app.algorandManager.createAccount()
        TestSupport.dispense(node.address.port, wallet.address, algos * 1_000_000)
        return token to wallet
    }

    private fun startPayment(amount: String): PaymentActivity {
        val screen = Robolectric.buildActivity(PaymentActivity::class.java).setup().get()
        screen.findViewById<EditText>(R.id.etAmount)!!.setText(amount)
        screen.findViewById<TextView>(R.id.btnAuthenticatePay)!!.performClick()
        return screen
    }

    private fun dialogMessage() =
        (ShadowDialog.getLatestDialog() as AlertDialog?)?.findViewById<TextView>(android.R.id.message)?.text.toString()

    /** Pays 1.5 ALGO by palm and checks the scan's user, the saved transaction, the result screen and the node. */
    private fun payAndCheck(userId: String, wallet: AccountInfo): AuthResult {
        val screen = startPayment("1.5")
        val scan = shadowOf(TestSupport.runPalmScan(screen))
        val auth = scan.resultIntent.getParcelableExtra<AuthResult>(PalmScanActivity.RESULT_AUTH_RESULT)!!
        assertEquals(userId to wallet.address, auth.userId to auth.walletAddress)
        TestSupport.waitFor { screen.isFinishing }
        val started = shadowOf(screen).nextStartedActivity
        assertTrue(started.getBooleanExtra("extra_success", false))
        val tx = prefs.getAllTransactions().single()
        assertEquals(listOf(wallet.address, merchant, "1.5"), listOf(tx.fromAddress, tx.toAddress, tx.amount.toString()))
        val result = Robolectric.buildActivity(PaymentResultActivity::class.java, started).setup().get()
        val shown = listOf(R.id.tvSuccessTxId, R.id.tvSuccessAmount, R.id.tvSuccessMerchant).map { result.findViewById<TextView>(it)!!.text.toString() }
        assertEquals(listOf(tx.txId, "1.5 ALGO", merchant), shown)
        assertEquals(1_500_000L, runBlocking { app.algorandManager.getBalance(merchant) }.getOrThrow())
        return auth
    }

    @Test
    fun paysByPalmLocally() {
        val (token, wallet) = enrolPalm(5)
        prefs.saveUser("u1", wallet.address, wallet.privateKey, wallet.mnemonic, "Ann Lee", "555 0101", token)
        payAndCheck("u1", wallet)
    }

    @Test
    fun paysByPalmInCloud() {
        payServer = PayServer.start(0)
        prefs.setCloudModeEnabled(true)
        prefs.setServerUrl("http://127.0.0.1:${payServer!!.address.port}")
        app.initializeCloudClient()
        val (_, wallet) = enrolPalm(5)
        val template = app.palmVeinManager.lastEnrolledTemplate!!
        val palmId = runBlocking {
            app.cloudPalmManager!!.registerUser("u2", "Bo Chan", "555 0102", wallet.address, wallet.mnemonic, template)
        }.getOrThrow()
        // Only the server knows the palm and its user.
        TestSupport.resetPalmPool(app)
        assertEquals(palmId, payAndCheck("u2", wallet).palmId)
    }

    @Test
    fun amountMerchantAndFundsChecksStopThePayment() {
        val invalid = "Please enter a valid amount"
        val notPositive = "Amount must be greater than 0"
        for ((amount, message) in listOf("" to invalid, "abc" to invalid, "0" to notPositive, "-2" to notPositive)) {
            assertNull(shadowOf(startPayment(amount)).nextStartedActivity)
            assertEquals(message, dialogMessage())
        }
        prefs.clearActiveMerchant()
        assertNull(shadowOf(startPayment("1")).nextStartedActivity)
        assertEquals("No active merchant selected. Please select a merchant in Settings.", dialogMessage())
        prefs.setActiveMerchant("Corner Shop", "NOT-AN-ADDRESS")
        assertNull(shadowOf(startPayment("1")).nextStartedActivity)
        assertEquals("Invalid merchant address. Please update in Settings.", dialogMessage())

        prefs.setActiveMerchant("Corner Shop", merchant)
        val (token, wallet) = enrolPalm(1)
        prefs.saveUser("u1", wallet.address, wallet.privateKey, wallet.mnemonic, "Ann Lee", "555 0101", token)
        val screen = startPayment("2")
        TestSupport.runPalmScan(screen)
        TestSupport.waitFor { dialogMessage() == screen.getString(R.string.error_insufficient_funds) }
        assertFalse(screen.isFinishing)
        assertNull(shadowOf(screen).nextStartedActivity)
        assertTrue(prefs.getAllTransactions().isEmpty())
    }

    @Test
    fun scanCancelAndShownErrorReachRegisterAndPayment() {
        // Palm 2 is enrolled, palm 1 is on the sensor: no match.
        TestSupport.showFrame(TestSupport.palmFrame(2))
        enrolPalm(1)
        TestSupport.showFrame(TestSupport.palmFrame(1))
        val payment = startPayment("1")
        val scan = shadowOf(TestSupport.runPalmScan(payment))
        assertEquals(Activity.RESULT_CANCELED, scan.resultCode)
        assertTrue(scan.resultIntent.getBooleanExtra(PalmScanActivity.RESULT_ERROR_SHOWN, false))
        assertEquals("No matching palm found", scan.resultIntent.getStringExtra(PalmScanActivity.RESULT_ERROR_MESSAGE))
        assertTrue(ShadowDialog.getShownDialogs().isEmpty())

        // Payment can scan again; a cancel returns no data and Payment says so.
        payment.findViewById<TextView>(R.id.btnAuthenticatePay)!!.performClick()
        cancelScan(payment)
        assertEquals("Palm authentication cancelled", dialogMessage())

        val register = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        for ((id, text) in listOf(R.id.etUserId to "u1", R.id.etFullName to "Ann Lee", R.id.etPhone to "555 0101")) {
            register.findViewById<EditText>(id)!!.setText(text)
        }
        val start = register.findViewById<TextView>(R.id.btnStartScan)!!
        start.performClick()
        cancelScan(register)
        assertEquals("Palm scanning cancelled", dialogMessage())
        assertTrue(start.isEnabled)
        start.performClick()
        val request = shadowOf(register).nextStartedActivityForResult
        shadowOf(register).receiveResult(request.intent, scan.resultCode, scan.resultIntent)
        assertEquals(2, ShadowDialog.getShownDialogs().size)
        assertTrue(start.isEnabled)
    }

    @Test
    fun leavingTheScreenMidPaymentShowsNoFailure() {
        val (token, wallet) = enrolPalm(5)
        prefs.saveUser("u1", wallet.address, wallet.privateKey, wallet.mnemonic, "Ann Lee", "555 0101", token)
        // The node holds the payment's parameters until the screen is gone.
        val asked = CountDownLatch(1)
        val release = CountDownLatch(1)
        node.createContext("/v2/transactions/params") { exchange ->
            asked.countDown()
            release.await()
            exchange.sendResponseHeaders(503, -1)
            exchange.close()
        }
        val controller = Robolectric.buildActivity(PaymentActivity::class.java).setup()
        val screen = controller.get()
        screen.findViewById<EditText>(R.id.etAmount)!!.setText("1")
        screen.findViewById<TextView>(R.id.btnAuthenticatePay)!!.performClick()
        TestSupport.runPalmScan(screen)
        TestSupport.waitFor { asked.count == 0L }
        controller.pause().stop().destroy()
        release.countDown()
        repeat(40) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
        }
        assertNull(shadowOf(screen).nextStartedActivity)
        assertTrue(ShadowDialog.getShownDialogs().isEmpty())
    }

    /** Opens the scan that the caller started and presses its cancel button. */
    private fun cancelScan(caller: Activity) {
        val request = shadowOf(caller).nextStartedActivityForResult
        shadowOf(caller).nextStartedActivity
        val scan = Robolectric.buildActivity(PalmScanActivity::class.java, request.intent).setup().get()
        scan.findViewById<TextView>(R.id.btnCancel)!!.performClick()
        assertEquals(Activity.RESULT_CANCELED to null, shadowOf(scan).resultCode to shadowOf(scan).resultIntent)
        shadowOf(caller).receiveResult(request.intent, shadowOf(scan).resultCode, shadowOf(scan).resultIntent)
    }
}
