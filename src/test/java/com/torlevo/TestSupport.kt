package com.torlevo

import android.app.Activity
import android.content.Context
import android.os.Looper
import com.solderex.palmvein.IndexPoolManager
import com.solderex.palmvein.SDPVUnifiedAPI
import com.torlevo.ui.PalmScanActivity
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Shared test steps: sensor frames, the SDK's initialised state, the palm pool, the main looper and
 * the node's dispenser.
 */
object TestSupport {

    /** A 400x640 sensor frame with a palm whose vein texture comes from the seed. */
    fun palmFrame(seed: Long, dx: Int = 0, dy: Int = 0, flat: Boolean = false): ByteArray {
        val r = java.util.Random(seed)
        val waves = List(6) { doubleArrayOf(r.nextDouble() * Math.PI, 0.15 + 0.2 * r.nextDouble(), r.nextDouble() * 2 * Math.PI) }
        val img = ByteArray(400 * 640) { 20 }
        for (y in 0 until 260) for (x in 0 until 220) {
            var v = 160.0
            if (!flat) for (w in waves) v += 12 * Math.sin(w[1] * (x * Math.cos(w[0]) + y * Math.sin(w[0])) + w[2])
            img[(190 + dy + y) * 400 + 90 + dx + x] = Math.round(v).toInt().toByte()
        }
        return img
    }

    /** Puts the frame on the sensor stand-in; null takes the hand away. */
    fun showFrame(frame: ByteArray?) {
        if (frame == null) {
            System.clearProperty("sdpv.frame")
            return
        }
        val file = File.createTempFile("frame", ".raw").apply { deleteOnExit() }
        file.writeBytes(frame)
        System.setProperty("sdpv.frame", file.absolutePath)
    }

    /**
     * Sets the state that the SDK has after its licence was accepted (or takes it back); no key is
     * involved.
     */
    fun setSdkInitialised(initialised: Boolean) {
        val ai = SDPVUnifiedAPI.getInstance().aiServiceAPI
        ai.javaClass.getDeclaredField("hasInit").apply { isAccessible = true }.setBoolean(ai, initialised)
    }

    /** Binds the palm pool to this test's files folder and empties it. */
    fun resetPalmPool(context: Context) {
        IndexPoolManager.getInstance().initCachePool(context.applicationContext, SDPVUnifiedAPI.ChipType.DEFAULT)
        SDPVUnifiedAPI.getInstance().clearCachePool()
    }

    /** Runs the main looper, in step with real time, until the condition holds. */
    fun waitFor(timeoutMs: Long = 30_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            assertTrue("condition not met in $timeoutMs ms", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
        }
    }

    /**
     * Runs the PalmScanActivity that the caller started for a result, and hands its result back
     * to the caller as the system would. Returns the scan screen.
     */
    fun runPalmScan(caller: Activity): PalmScanActivity {
        val request = shadowOf(caller).nextStartedActivityForResult
        // Robolectric also lists the start among the plain started activities: take it off there too.
        shadowOf(caller).nextStartedActivity
        val scan = Robolectric.buildActivity(PalmScanActivity::class.java, request.intent).setup().get()
        waitFor { scan.isFinishing }
        val shadow = shadowOf(scan)
        shadowOf(caller).receiveResult(request.intent, shadow.resultCode, shadow.resultIntent)
        shadowOf(Looper.getMainLooper()).idle()
        return scan
    }

    /** Funds an address through the node stand-in's dispenser. */
    fun dispense(nodePort: Int, address: String, microAlgos: Long) {
        val connection = URL("http://127.0.0.1:$nodePort/dispense?address=$address&amount=$microAlgos")
            .openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        assertTrue(connection.responseCode in 200..299)
        connection.disconnect()
    }
}
