package com.torlevo

import android.app.Activity
import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import com.solderex.palmvein.usb.utils.PalmUSBManager
import com.solderex.palmvein.usb.utils.PalmUSBManagerListener
import com.torlevo.stubs.TorleVoTestRunner
import com.torlevo.ui.PalmScanActivity
import com.torlevo.ui.PaymentActivity
import com.torlevo.ui.RegisterActivity
import com.torlevo.ui.SettingsActivity
import com.torlevo.util.ErrorTranslator
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The application object: start-up, its launcher screens, the licence and the USB permission. */
@RunWith(TorleVoTestRunner::class)
class AppTest {

    private val app = RuntimeEnvironment.getApplication() as TorleVoApplication

    @Test
    fun startsManagersAndScreensAndTimesOutWithoutLicence() {
        // Each lateinit read throws unless onCreate made the manager.
        listOf(app.preferencesManager, app.palmVeinManager, app.algorandManager)
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val names = app.packageManager.queryIntentActivities(launcher, 0).map { it.activityInfo.name }
        assertEquals(listOf(RegisterActivity::class, PaymentActivity::class, SettingsActivity::class).map { it.java.name }.toSet(), names.toSet())
        for (name in names) {
            @Suppress("UNCHECKED_CAST")
            val screen = Robolectric.buildActivity(Class.forName(name) as Class<Activity>, Intent(launcher).setClassName(app, name)).setup().get()
            assertFalse(name, screen.isFinishing)
        }

        TestSupport.setSdkInitialised(false)
        TestSupport.resetPalmPool(app)
        TestSupport.showFrame(TestSupport.palmFrame(1))
        val intent = Intent(app, PalmScanActivity::class.java).putExtra(PalmScanActivity.EXTRA_MODE, PalmScanActivity.MODE_AUTHENTICATE)
        val scan = Robolectric.buildActivity(PalmScanActivity::class.java, intent).setup().get()
        TestSupport.waitFor { scan.isFinishing }
        val result = shadowOf(scan)
        assertEquals(Activity.RESULT_CANCELED, result.resultCode)
        assertTrue(result.resultIntent.getBooleanExtra(PalmScanActivity.RESULT_ERROR_SHOWN, false))
        assertEquals(ErrorTranslator.translateForUser("Identification timeout"), result.resultIntent.getStringExtra(PalmScanActivity.RESULT_ERROR_MESSAGE))
    }

    @Test
    fun usbPermissionForTheSensorIsRecorded() {
        val sensor = UsbDevice.Builder("/dev/bus/usb/001/002", 31109, 4097, 0, 0, 0, null, null, "1.0", arrayOf(), null, false, false, false, false, false).build(IUsbSerialReader.Default())
        shadowOf(app.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(sensor, true)
        val granted = TorleVoApplication::class.java.getDeclaredField("hasUSBPermission").apply { isAccessible = true }
        assertFalse(granted.getBoolean(app))
        app.requestUSBPermission()
        TestSupport.waitFor(5_000) { granted.getBoolean(app) }

        // Two requests wait for one answer from the user: both get it.
        val usb = app.getSystemService(UsbManager::class.java)!!
        shadowOf(usb).revokePermission(sensor, app.packageName)
        val results = CopyOnWriteArrayList<Int>()
        val manager = PalmUSBManager(app, object : PalmUSBManagerListener {
            override fun onCheckPermission(result: Int) { results += result }
            override fun onUSBArrived() {}
            override fun onUSBRemoved() {}
        })
        for (waiting in 1..2) {
            manager.initUSBPermission()
            TestSupport.waitFor(5_000) {
                Thread.getAllStackTraces().count { (thread, stack) -> thread.state == Thread.State.WAITING && stack.any { it.className == PalmUSBManager::class.java.name } } == waiting
            }
        }
        usb.grantPermission(sensor)
        val action = PalmUSBManager::class.java.getDeclaredField("ACTION_USB_PERMISSION").apply { isAccessible = true }.get(manager) as String
        app.sendBroadcast(Intent(action))
        TestSupport.waitFor(5_000) { results.size == 2 }
        assertEquals(listOf(0, 0), results)
        manager.destroyListener()
    }
}
