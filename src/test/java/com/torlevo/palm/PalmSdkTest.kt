package com.torlevo.palm

import com.solderex.palmvein.IndexPoolManager
import com.solderex.palmvein.SDPVUnifiedAPI
import com.solderex.palmvein.bean.EnrollPicture
import com.solderex.palmvein.bean.EnrollResult
import com.solderex.palmvein.bean.TraceBean
import com.solderex.palmvein.bean.UnifiedMsg
import com.solderex.palmvein.callback.IdentifyListener
import com.solderex.palmvein.callback.PalmEnroll
import com.solderex.palmvein.callback.TraceListener
import com.solderex.palmvein.service.bean.ServiceMsg
import com.solderex.palmvein.usb.utils.PalmDBManager
import com.torlevo.TestSupport
import com.torlevo.TestSupport.palmFrame
import com.torlevo.TorleVoApplication
import com.torlevo.stubs.TorleVoTestRunner
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

/** The palm SDK's own calls through SDPVUnifiedAPI, behind the licence (initialised state set by the test). */
@RunWith(TorleVoTestRunner::class)
class PalmSdkTest {
    private val app = RuntimeEnvironment.getApplication() as TorleVoApplication
    private val api = SDPVUnifiedAPI.getInstance()

    @Before
    fun setUp() {
        TestSupport.setSdkInitialised(true)
        TestSupport.resetPalmPool(app)
        api.initDevice(app)
    }

    private fun roi(seed: Long): ByteArray = api.detectRoi(palmFrame(seed)).data.imageRoi

    /** Four enroll calls with the palm; returns the progress counts and the result. */
    private fun enroll(seed: Long, picture: (ByteArray) -> EnrollPicture? = { EnrollPicture(roi(seed), palmFrame(seed)) }): Triple<List<Int>, EnrollResult?, UnifiedMsg<String>?> {
        val times = mutableListOf<Int>()
        var done: EnrollResult? = null
        var fail: UnifiedMsg<String>? = null
        api.setEnrollListener(object : PalmEnroll {
            override fun enrollComplete(enrollResult: EnrollResult) { done = enrollResult }
            override fun enrollFail(enrollMsg: UnifiedMsg<String>) { fail = enrollMsg }
            override fun enrollTimes(enrollTime: Int) { times += enrollTime }
            override fun enrollTips(tips: String) {}
        })
        repeat(4) { api.enroll(picture(palmFrame(seed))) }
        return Triple(times, done, fail)
    }

    private fun template(seed: Long) = enroll(seed).second!!.tmpl

    /** identifyFeature's report: code and token. */
    private fun identify(roi: ByteArray): Pair<Int, String?> {
        var result: Pair<Int, String?>? = null
        api.identifyFeature(roi, IdentifyListener { code, _, token -> result = code to token })
        return result!!
    }

    @Test
    fun enrollsIdentifiesAndManagesPalms() {
        val detected = api.detectRoi(palmFrame(1))
        assertEquals(0, detected.resultCode)
        assertEquals(16384, detected.data.imageRoi.size)
        val (times, result, fail) = enroll(1)
        assertEquals(listOf(1, 2, 3, 4), times)
        assertNull(fail)
        val first = result!!.tmpl
        assertEquals(10240, first.size)
        assertEquals("alice", api.insertPalm(first, "alice").data)
        assertEquals(0 to "alice", identify(roi(1)))
        assertEquals(-2050 to null, identify(roi(2)))

        // The pool starts again over the same files folder
        PalmDBManager.getInstance().clearPalmDataMemory()
        IndexPoolManager.getInstance().initCachePool(app, SDPVUnifiedAPI.ChipType.DEFAULT)
        assertEquals(0 to "alice", identify(roi(1)))

        val second = template(2)
        assertEquals(0, api.updatePalm("alice", second).resultCode)
        assertArrayEquals(second, api.queryPalm("alice").data)
        assertEquals(0 to "alice", identify(roi(2)))
        val generated = api.insertPalm(first).data
        assertEquals(listOf("alice", generated), api.queryPalmTokens().data.toList())
        assertEquals(0 to generated, identify(roi(1)))
        assertEquals(0, api.removePalm("alice").resultCode)
        assertEquals(listOf(generated), api.queryPalmTokens().data.toList())
        assertEquals(-4022, api.queryPalm("alice").resultCode)
        assertEquals(0, api.clearCachePool().resultCode)
        assertEquals(0, api.palmsCount)

        assertEquals(0, api.identifyFeature1_1(roi(1), first).resultCode)
        assertEquals(-2050, api.identifyFeature1_1(roi(1), second).resultCode)
    }

    @Test
    fun tracesASteadyHand() {
        val reports = mutableListOf<ServiceMsg<TraceBean>>()
        api.setTraceLister(TraceListener { reports += it })
        api.NotifyCaptureState(SDPVUnifiedAPI.CaptureState.FAIL)
        val frame = palmFrame(3)
        repeat(4) { assertEquals(0, api.traceImage(frame).resultCode) }
        assertEquals(1, reports.size)
        assertEquals(0, reports[0].resultCode)
        assertArrayEquals(api.detectRoi(frame).data.roiRect, reports[0].data.roiPoint)
        // A listener that throws once leaves a window of four frames, so tracing goes on.
        var thrown = false
        api.setTraceLister(TraceListener { if (!thrown) { thrown = true; throw IllegalStateException("listener") }; reports += it })
        repeat(2) { api.traceImage(frame) }
        api.setTraceLister(null)
        assertEquals(2, reports.size)
    }

    @Test
    fun firmwareUpgradeDisconnectsTheDevice() {
        assertEquals(-4005, api.SDUpgradeFirmware(File(app.filesDir, "missing.bin").path).resultCode)
        assertTrue(api.isDeviceConnect)
        val firmware = File(app.filesDir, "fw.bin").apply { writeBytes(ByteArray(64)) }
        assertEquals(0, api.SDUpgradeFirmware(firmware.path).resultCode)
        assertFalse(api.isDeviceConnect)
        assertEquals(0, api.initDevice(app).resultCode)
    }

    @Test
    fun checksTemplatesTokensAndTheEmptyPool() {
        val tmpl = template(4)
        assertEquals(-4021, api.insertPalm(null).resultCode)
        assertEquals(-4021, api.insertPalm(tmpl.copyOf(10239)).resultCode)
        assertEquals(-4021, api.insertPalm(ByteArray(10240)).resultCode)
        assertEquals(-4008, api.insertPalm(tmpl, "").resultCode)
        assertEquals(-4008, api.insertPalm(tmpl, "t".repeat(128)).resultCode)
        assertEquals(0, api.insertPalm(tmpl, "t".repeat(127)).resultCode)
        assertEquals(-4010, api.insertPalm(tmpl, "t".repeat(127)).resultCode)
        assertEquals(-4022, api.updatePalm("nobody", tmpl).resultCode)

        api.clearCachePool()
        assertEquals(-4023, api.removePalm("t").resultCode)
        assertEquals(-4023, api.queryPalm("t").resultCode)
        assertEquals(-4023, api.queryPalmTokens().resultCode)
        assertEquals(-4023, identify(roi(4)).first)
        assertEquals(-4008, enroll(4) { null }.third!!.resultCode)
    }

    @Test
    fun detectRoiNeedsTheInitialisedStateAndALivePalm() {
        TestSupport.setSdkInitialised(false)
        assertEquals(-4006, api.detectRoi(palmFrame(1)).resultCode)
        TestSupport.setSdkInitialised(true)
        assertEquals(-2035, api.detectRoi(palmFrame(1, flat = true)).resultCode)
    }

    @Test
    fun palmDbRemovesFromTheMiddle() {
        val db = PalmDBManager.getInstance()
        db.clearPalmDataMemory()
        val records = (1..3).map { ByteArray(8192) { _ -> it.toByte() } }
        listOf("a", "b", "c").forEachIndexed { i, id -> db.addPalmDataToMemory(id, records[i]) }
        assertTrue(db.removePalmDataFromMemory("b"))
        assertEquals(listOf("a", "c"), db.customizeIdList)
        assertEquals(2, db.tmpl_num)
        assertArrayEquals(records[0] + records[2], db.tmpls)
        assertArrayEquals(records[2], db.searchPalmDataFromMemory("c"))
        // A repeated id: its last record goes, together with its own id entry.
        db.addPalmDataToMemory("a", records[1])
        assertTrue(db.removePalmDataFromMemory("a"))
        assertEquals(listOf("a", "c"), db.customizeIdList)
        assertArrayEquals(records[0] + records[2], db.tmpls)
        // A first buffer longer than a record keeps its first 8192 bytes.
        db.clearPalmDataMemory()
        db.addPalmDataToMemory("long", ByteArray(10240) { 7 })
        assertArrayEquals(ByteArray(8192) { 7 }, db.searchPalmDataFromMemory("long"))
        db.clearPalmDataMemory()
    }
}
