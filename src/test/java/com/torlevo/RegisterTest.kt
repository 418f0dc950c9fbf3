package com.torlevo

import android.app.Activity
import android.widget.EditText
import android.widget.TextView
import com.algorand.algosdk.account.Account
import com.google.android.material.textfield.TextInputLayout
import com.solderex.palmvein.SDPVUnifiedAPI
import com.sun.net.httpserver.HttpServer
import com.torlevo.stubs.PayServer
import com.torlevo.stubs.TorleVoTestRunner
import com.torlevo.ui.PalmScanActivity
import com.torlevo.ui.RegisterActivity
import com.torlevo.ui.WalletDisplayActivity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Registration: RegisterActivity, the palm scan, the wallet, the saved user and the wallet screen. */
@RunWith(TorleVoTestRunner::class)
class RegisterTest {

    private val app = RuntimeEnvironment.getApplication() as TorleVoApplication
    private lateinit var screen: RegisterActivity
    private var server: HttpServer? = null

    @Before
    fun setUp() {
        TestSupport.setSdkInitialised(true)
        TestSupport.resetPalmPool(app)
        TestSupport.showFrame(TestSupport.palmFrame(1))
        screen = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
    }

    @After
    fun tearDown() {
        server?.stop(0)
    }

    private fun register(userId: String, name: String, phone: String) {
        for ((id, text) in listOf(R.id.etUserId to userId, R.id.etFullName to name, R.id.etPhone to phone)) {
            screen.findViewById<EditText>(id)!!.setText(text)
        }
        screen.findViewById<TextView>(R.id.btnStartScan)!!.performClick()
    }

    /** Runs the scan, waits for the wallet screen and checks it shows the saved user's wallet. */
    private fun scanAndShowWallet(): String {
        val scan = shadowOf(TestSupport.runPalmScan(screen))
        assertEquals(Activity.RESULT_OK, scan.resultCode)
        assertEquals(4, scan.resultIntent.getIntExtra(PalmScanActivity.RESULT_SCAN_COUNT, 0))
        TestSupport.waitFor { screen.isFinishing }
        val prefs = app.preferencesManager
        val mnemonic = prefs.getMnemonic("u1")!!
        assertEquals(prefs.getWalletAddress("u1"), Account(mnemonic).address.toString())
        assertNotNull(prefs.getPrivateKey("u1"))
        val started = shadowOf(screen).nextStartedActivity
        val wallet = Robolectric.buildActivity(WalletDisplayActivity::class.java, started).setup().get()
        for ((id, text) in listOf(R.id.tvUserName to "Ann Lee", R.id.tvWalletAddress to prefs.getWalletAddress("u1"), R.id.tvMnemonic to mnemonic)) {
            assertEquals(text, wallet.findViewById<TextView>(id)!!.text.toString())
        }
        wallet.findViewById<TextView>(R.id.btnDone)!!.performClick()
        assertTrue(wallet.isFinishing)
        return scan.resultIntent.getStringExtra(PalmScanActivity.RESULT_PALM_TOKEN)!!
    }

    @Test
    fun registersLocally() {
        register("u1", "Ann Lee", "555 0101")
        val token = scanAndShowWallet()
        assertEquals("u1", app.preferencesManager.getUserByPalmId(token))
        assertEquals(0, SDPVUnifiedAPI.getInstance().queryPalm(token).resultCode)
    }

    @Test
    fun registersInCloudThroughPayServer() {
        server = PayServer.start(0)
        app.preferencesManager.setCloudModeEnabled(true)
        app.preferencesManager.setServerUrl("http://127.0.0.1:${server!!.address.port}")
        register("u1", "Ann Lee", "555 0101")
        val token = scanAndShowWallet()
        val palmId = app.preferencesManager.getPalmId("u1")
        assertNotEquals(token, palmId)
        // The server knows the palm under the id it assigned.
        val feature = runBlocking { app.palmVeinManager.extractFeature() }.getOrThrow()
        val (serverId, user, _) = runBlocking { app.cloudPalmManager!!.authenticateUser(feature) }.getOrThrow()
        assertEquals(palmId, serverId)
        assertEquals("u1", user.userId)
    }

    @Test
    fun fieldChecksAndExistingUserStartNothing() {
        val cases = listOf(
            Triple(listOf("", "", ""), R.id.tilUserId, "User ID is required"),
            Triple(listOf("u1", "", ""), R.id.tilFullName, "Full name is required"),
            Triple(listOf("u1", "Ann Lee", ""), R.id.tilPhone, "Phone number is required"),
        )
        for ((fields, til, error) in cases) {
            register(fields[0], fields[1], fields[2])
            assertEquals(error, screen.findViewById<TextInputLayout>(til)!!.error)
        }
        app.preferencesManager.saveUser("u1", "ADDR", "key", "words", "Ann Lee", "555", "palm-1")
        register("u1", "Ann Lee", "555 0101")
        assertEquals(screen.getString(R.string.error_user_exists), screen.findViewById<TextInputLayout>(R.id.tilUserId)!!.error)
        assertNull(shadowOf(screen).nextStartedActivity)
    }
}
