package com.torlevo

import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import com.torlevo.stubs.NodeServer
import com.torlevo.stubs.TorleVoTestRunner
import com.torlevo.ui.PaymentActivity
import com.torlevo.ui.SettingsActivity
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/** SettingsActivity: merchant, node and cloud mode written through its views, then used by the app. */
@RunWith(TorleVoTestRunner::class)
class SettingsTest {

    private val app = RuntimeEnvironment.getApplication() as TorleVoApplication
    private lateinit var screen: SettingsActivity

    @Before
    fun setUp() {
        screen = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
    }

    private fun type(vararg fields: Pair<Int, String>) = fields.forEach { (id, text) -> screen.findViewById<EditText>(id)!!.setText(text) }

    private fun click(id: Int) = screen.findViewById<TextView>(id)!!.performClick()

    @Test
    fun merchantNodeAndCloudModeAreSavedAndUsed() {
        val merchant = app.algorandManager.createAccount().address
        type(R.id.etMerchantName to "Corner Shop", R.id.etMerchantAddress to merchant)
        click(R.id.btnSetActive)
        val payment = Robolectric.buildActivity(PaymentActivity::class.java).setup().get()
        val shown = listOf(R.id.tvActiveMerchant, R.id.tvMerchantAddress).map { payment.findViewById<TextView>(it)!!.text.toString() }
        assertEquals(listOf("Corner Shop", merchant), shown)

        val node = NodeServer.start(0)
        try {
            val port = node.address.port
            type(R.id.etNodeUrl to "http://127.0.0.1", R.id.etNodePort to port.toString(), R.id.etApiToken to "")
            click(R.id.btnConfigureNode)
            val status = URL("http://127.0.0.1:$port/v2/status").readText()
            val round = Regex("\"last-round\"\\s*:\\s*(\\d+)").find(status)!!.groupValues[1]
            assertEquals("Connected successfully. Last round: $round", runBlocking { app.algorandManager.testConnection() }.getOrThrow())
        } finally {
            node.stop(0)
        }

        assertNull(app.cloudPalmManager)
        val save = screen.findViewById<TextView>(R.id.btnConfigureServer)!!
        val container = save.parent as ViewGroup
        val serverUrl = container.getChildAt(container.indexOfChild(save) - 1) as EditText
        assertEquals("Server URL", serverUrl.hint)
        screen.findViewById<CompoundButton>(R.id.switchCloudMode)!!.isChecked = true
        serverUrl.setText("http://127.0.0.1:8981")
        save.performClick()
        assertNotNull(app.cloudPalmManager)
    }

    @Test
    fun emptyFieldOrInvalidAddressShowsErrorAndSavesNothing() {
        val address = app.algorandManager.createAccount().address
        val cases = listOf(
            Triple("", address, R.id.etMerchantName to "Merchant name is required"),
            Triple("Corner Shop", "", R.id.etMerchantAddress to "Merchant address is required"),
            Triple("Corner Shop", "NOT-AN-ADDRESS", R.id.etMerchantAddress to "Invalid merchant address"),
        )
        for ((name, addr, error) in cases) {
            type(R.id.etMerchantName to name, R.id.etMerchantAddress to addr)
            click(R.id.btnSetActive)
            assertEquals(error.second, screen.findViewById<EditText>(error.first)!!.error?.toString())
        }
        assertNull(app.preferencesManager.getActiveMerchantAddress())
        assertTrue(app.preferencesManager.getAllMerchantNames().isEmpty())
    }
}
