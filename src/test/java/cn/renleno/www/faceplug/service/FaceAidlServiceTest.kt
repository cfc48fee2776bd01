/*
 * Drives FaceAidlService through AidlServiceKit as a client app would. Each test binds afresh in
 * bind, registers a Client, sends requests or camera frames and checks what the listeners heard,
 * and unbind detaches afterwards. store seeds faces with the feature of the FACE picture, so
 * frames of that picture are recognised. Answers to requests are checked right after the call, but
 * answers to frames come later, which is why framesUntil keeps sending until one arrives.
 * FaceEngineLicenceTest takes the same path on a device left unactivated.
 */
package cn.renleno.www.faceplug.service

import android.content.Context
import android.os.Bundle
import android.os.ParcelFileDescriptor
import cn.renleno.common.ipc.AidlServiceKit
import cn.renleno.common.ipc.BundleKit
import cn.renleno.common.ipc.IAidlCallback
import cn.renleno.common.ipc.bean.DeleFaceBean
import cn.renleno.common.ipc.bean.FaceParamData
import cn.renleno.common.ipc.contants.Action
import cn.renleno.common.ipc.contants.Action.*
import cn.renleno.www.common.model.ExtractFeatureResult
import cn.renleno.www.common.util.GSONHelper
import cn.renleno.www.faceplug.FacePictures
import cn.renleno.www.faceplug.bindFaceService
import cn.renleno.www.faceplug.db.FaceDatabaseManage
import cn.renleno.www.faceplug.model.FaceInfoModel
import cn.renleno.www.faceplug.model.FaceModel
import cn.renleno.www.faceplug.readShared
import cn.renleno.www.faceplug.shareBytes
import cn.renleno.www.faceplug.util.IDENTIFY_RES_SUCCESS
import com.arcsoft.face.ActivatedDevice
import com.arcsoft.face.ErrorInfo
import com.google.gson.reflect.TypeToken
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread

/** A client app's listener: every answer, and what came over shared memory. */
class Client : IAidlCallback.Stub() {
    /**
     * Answers may arrive on several threads at once, hence the copy-on-write lists; heard pairs
     * each action string with its bundle.
     */
    val heard = CopyOnWriteArrayList<Pair<String, Bundle?>>()
    val shared = CopyOnWriteArrayList<String>()

    override fun response(CMD: String, bundle: Bundle?) {
        heard.add(CMD to bundle)
    }

    /**
     * Each entry is the type, a space and the bytes as text, so a test can compare one string such
     * as "FACE_ADD_FEATURE [...]".
     */
    override fun respTransactDescriptor(type: String, cmd: Int, data: ParcelFileDescriptor, len: Int) {
        shared.add(type + " " + readShared(data, len))
    }

    /**
     * Matches on Action.toString(), the same string the requests send, and keeps the order heard.
     */
    fun all(action: Action) = heard.filter { it.first == action.toString() }.map { it.second }
}

@RunWith(RobolectricTestRunner::class)
class FaceAidlServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val client = Client()
    private var connected = false
    private lateinit var kit: AidlServiceKit

    @Before
    fun bind() {
        // This is set before the service is built, because FaceEngine reads this flag in init. An
        // engine inited without it refuses detection, extraction and comparison.
        ActivatedDevice.set(true)
        kit = bindFaceService(app) { connected = true }
        kit.addListener(client)
    }

    @After
    fun unbind() {
        kit.removeListener(client)
        kit.unBindService(app)
    }

    /**
     * Every id gets the feature of the FACE picture and an empty token, which
     * FaceDatabaseManageTest shows marks a face as new.
     */
    private fun store(vararg faceIds: String) = FaceDatabaseManage.batchInsertFace(GSONHelper.gson.toJson(faceIds.map {
        FaceInfoModel(extract(FacePictures.FACE).feature, it, "")
    }))

    /**
     * Has FacePictures.file write the picture to kind.png under the app's files, then decodes
     * extractFeaturePic's JSON into an ExtractFeatureResult.
     */
    private fun extract(kind: Int) = GSONHelper.gson.fromJson(
        FaceDatabaseManage.extractFeaturePic(FacePictures.file(kind, File(app.filesDir, "$kind.png"))),
        ExtractFeatureResult::class.java)

    /** Sends camera frames of the picture until the action is heard, for 10 s at most. */
    private fun framesUntil(kind: Int, action: Action): Bundle? {
        // The count taken before sending means that only an answer arriving during this call ends
        // the loop, not one heard earlier.
        val frame = FacePictures.nv21(kind)
        val heardBefore = client.all(action).size
        val end = System.currentTimeMillis() + 10000
        // At 50 ms a frame, the 10000 ms limit allows about 200 sends; on timeout the last earlier
        // answer, or null, is returned.
        while (client.all(action).size == heardBefore && System.currentTimeMillis() < end) {
            shareBytes(frame) { pfd, len -> kit.doActionParce(pfd, 640, 480, len) }
            Thread.sleep(50)
        }
        return client.all(action).lastOrNull()
    }

    @Test
    fun clientBindsAndARemovedListenerHearsNothingMore() {
        kit.request(FACE_LIST_FEATURE.toString())
        kit.removeListener(client)
        // Sent after removal; the final count of one shows that this answer never reached client.
        kit.request(FACE_LIST_FEATURE.toString())
        kit.unBindService(app)

        assertTrue(connected)
        assertEquals(1, client.all(FACE_LIST_FEATURE).size)
        assertTrue(kit.doAction(FACE_LIST_FEATURE.toString()).isEmpty)
    }

    @Test
    fun taskStartAnswersTheEngineThenStreamsDetectionsAndRecognitions() {
        store("face-1")
        kit.request(FACE_TASK_START.toString())

        assertEquals("hongruan", client.all(FACE_ENGINE_TYPE).single()!!.getString("content"))
        assertEquals(1, client.all(FACE_GET_FEATURES).size)
        val box = framesUntil(FacePictures.FACE, DETECTION_SOMEBODY_MSG)!!.getParcelable<DeleFaceBean>("value")!!
        // The engine's own rect edges are multiples of its 8-pixel blocks, and 76 and 404 are not,
        // so these values are the rect after the service's handling, as the client receives it.
        assertEquals(listOf(200, 76, 440, 404), listOf(box.left, box.top, box.right, box.bottom))
        val recognised = framesUntil(FacePictures.FACE, RECOGNITION_RESULT)!!.getParcelable<DeleFaceBean>("content")!!
        assertEquals("face-1", recognised.faceId)
        assertEquals(IDENTIFY_RES_SUCCESS, recognised.code)
        assertTrue(recognised.similarity > 0.7f)
        assertTrue(framesUntil(FacePictures.PLAIN, DETECTION_NOBODY_MSG) != null)
    }

    /**
     * Sends one face, with the fixed feature "0a0b" and the given id, over shared memory as JSON
     * with command 0.
     */
    private fun sync(faceId: String) {
        val faces = GSONHelper.gson.toJson(listOf(FaceInfoModel("0a0b", faceId, "")))
        shareBytes(faces.toByteArray()) { pfd, len -> kit.doActionParce(FACE_ADD_FEATURE.toString(), 0, pfd, len) }
    }

    @Test
    fun faceSyncOverSharedMemoryIsAnsweredWithTheAddedFacesToEveryListener() {
        kit.removeListener(client)
        sync("5")
        val second = Client()
        kit.addListener(client)
        kit.addListener(second)
        kit.request(FACE_ADD_FEATURE.toString())
        sync("7")
        kit.removeListener(second)

        // Only 7 arrives: client was off and second not yet added while 5 was synced, and second
        // was removed only after 7. The answer fills token with the id, and 5 is gone from
        // mFaceList because each sync replaces the whole list.
        val added = listOf("FACE_ADD_FEATURE [{\"faceId\":\"7\",\"token\":\"7\",\"featureData\":\"0a0b\"}]")
        assertEquals(added, client.shared)
        assertEquals(added, second.shared)
        assertEquals(listOf("7"), FaceDatabaseManage.mFaceList.map { it.serverId })
    }

    @Test
    fun answersSentAtOnceFromTwoThreadsBothArrive() {
        // Opened once slow begins answering the first request, so the second request goes out
        // while that answer is still being delivered.
        val answering = CountDownLatch(1)
        val slow = object : IAidlCallback.Stub() {
            override fun response(CMD: String, bundle: Bundle?) {
                answering.countDown()
                Thread.sleep(300)
            }

            override fun respTransactDescriptor(type: String, cmd: Int, data: ParcelFileDescriptor, len: Int) {}
        }
        kit.addListener(slow)
        val first = thread { kit.request(FACE_LIST_FEATURE.toString()) }
        answering.await()
        kit.request(FACE_LIST_FEATURE.toString())
        first.join()
        kit.removeListener(slow)

        assertEquals(2, client.all(FACE_LIST_FEATURE).size)
    }

    @Test
    fun publicFaceInfoStoresTheThresholdThatDecidesRecognition() {
        store("face-1")
        // 90 degrees is stored as rotation code 2, as getChangeRotation maps it, and 100 is stored
        // as faceThoThreshold, a threshold at which no recognition comes.
        kit.request(PUBLIC_FACE_INFO.toString(), BundleKit.setValue(FaceParamData(90, 100, 0, 0, 0)))
        kit.request(FACE_TASK_START.toString())
        framesUntil(FacePictures.FACE, DETECTION_SOMEBODY_MSG)
        // The second of waiting after the first detection leaves time for a recognition, so the
        // empty check below means none was sent, not that one came late.
        Thread.sleep(1000)
        val prefs = app.getSharedPreferences("face_sp", Context.MODE_PRIVATE)

        assertEquals(100f, prefs.getFloat("faceThoThreshold", 0f))
        assertEquals(2, prefs.getInt("faceRotation", 0))
        assertTrue(client.all(RECOGNITION_RESULT).isEmpty())
        kit.request(PUBLIC_FACE_INFO.toString(), BundleKit.setValue(FaceParamData(0, 50, 0, 0, 0)))
        assertTrue(framesUntil(FacePictures.FACE, RECOGNITION_RESULT) != null)
    }

    @Test
    fun extractFeatureAnswersWithTheFeatureOfThePicture() {
        val path = FacePictures.file(FacePictures.FACE, File(app.filesDir, "face.png"))
        kit.request(FACE_EXTRACT_FEATURE.toString(), BundleKit.setValue(path))
        // A missing file answers with empty content, not with a JSON result carrying an error
        // code.
        kit.request(FACE_EXTRACT_FEATURE.toString(), BundleKit.setValue("/no/such.jpg"))

        val answers = client.all(SEND_FACE_FEATURE).map { it!!.getString("content") }
        val result = GSONHelper.gson.fromJson(answers[0], ExtractFeatureResult::class.java)
        assertEquals(0, result.code)
        assertEquals(extract(FacePictures.FACE).feature, result.feature)
        // 512 characters are 256 bytes in hex, matching FaceEngine's 16x16 grid of one byte per
        // cell.
        assertEquals(512, result.feature.length)
        assertEquals("", answers[1])
        assertEquals("", extract(FacePictures.PLAIN).feature)
        // A face found but too small to extract answers the extraction's code.
        val small = FacePictures.file(FacePictures.FACE, File(app.filesDir, "small.png"), 24, 24)
        assertEquals(ErrorInfo.MERR_INVALID_PARAM, GSONHelper.gson.fromJson(
            FaceDatabaseManage.extractFeaturePic(small), ExtractFeatureResult::class.java).code)
    }

    @Test
    fun listFeatureAnswersWithTheStoredFaces() {
        store("face-1")
        kit.request(FACE_LIST_FEATURE.toString())

        val listed: List<FaceModel> = GSONHelper.gson.fromJson(client.all(FACE_LIST_FEATURE).single()!!.getString("content"),
            object : TypeToken<List<FaceModel>>() {}.type)
        assertEquals(listOf("face-1"), listed.map { it.serverId })
        assertArrayEquals(FaceDatabaseManage.mFaceList[0].feature, listed[0].feature)
    }

    @Test
    fun delFeatureDeletesTheNamedFaceAndAnswers() {
        store("face-1", "face-2")
        kit.request(FACE_DEL_FEATURE.toString(), BundleKit.setValue("face-1"))

        assertEquals("face-1", client.all(FACE_DEL_FEATURE).single()!!.getString("content"))
        assertEquals(listOf("face-2"), FaceDatabaseManage.mFaceList.map { it.serverId })
        // getFacelist reads the store, so this checks that the row is gone there too, not only
        // from the in-memory list.
        @Suppress("UNCHECKED_CAST")
        assertEquals(listOf("face-2"), (FaceDatabaseManage.getFacelist() as List<FaceModel>).map { it.serverId })
    }

    @Test
    fun aMissTimedLongAgoEndsWithNobodySoTheNextPersonGetsTheRetryWindow() {
        store("face-1")
        kit.request(FACE_TASK_START.toString())
        // Somebody was missed 9 s ago and then left.
        FaceAidlService.repository.failRecoBegin = System.currentTimeMillis() - 9000
        framesUntil(FacePictures.PLAIN, DETECTION_NOBODY_MSG)
        framesUntil(FacePictures.OTHER_FACE, DETECTION_SOMEBODY_MSG)
        // OTHER_FACE matches no stored face; the second of waiting shows that the fresh window
        // holds back a failed recognition for this next person.
        Thread.sleep(1000)

        assertTrue(client.all(RECOGNITION_RESULT).isEmpty())
    }

    @Test
    fun rotationsMapToEngineCodesAndAMissCountsOnlyAfterTheRetryWindow() {
        val binder = FaceAidlService.AidlBinder()
        // 0, 90, 270 and 180 degrees give codes 1 to 4 in that order; 10 gives 5, while 45 gives
        // 1, like 0.
        assertEquals(listOf(1, 2, 3, 4, 5, 1), listOf(0, 90, 270, 180, 10, 45).map { binder.getChangeRotation(it) })
        val now = System.currentTimeMillis()
        assertTrue(!FaceAidlService.repository.retryExpired(now - 7000))
        assertTrue(FaceAidlService.repository.retryExpired(now - 9000))
    }
}

/** The licence in force: on a device that is not activated the engine's init is refused. */
@RunWith(RobolectricTestRunner::class)
class FaceEngineLicenceTest {

    @Test
    fun onADeviceNotActivatedTheServiceDetectsNothingAndExtractionFails() {
        // The flag is static and the other class's bind sets it true, so this test sets it false
        // itself.
        ActivatedDevice.set(false)
        val app = RuntimeEnvironment.getApplication()
        val client = Client()
        val kit = bindFaceService(app)
        kit.addListener(client)
        kit.request(FACE_TASK_START.toString())
        val frame = FacePictures.nv21(FacePictures.FACE)
        repeat(20) {
            shareBytes(frame) { pfd, len -> kit.doActionParce(pfd, 640, 480, len) }
            Thread.sleep(50)
        }
        val path = FacePictures.file(FacePictures.FACE, File(app.filesDir, "face.png"))
        kit.request(FACE_EXTRACT_FEATURE.toString(), BundleKit.setValue(path))
        FaceAidlService.repository.onDestory()
        kit.removeListener(client)
        kit.unBindService(app)

        // The log ends with the activation code, " _ ", then the init code, showing that both
        // steps were refused.
        val codes = "${ErrorInfo.MERR_ACTIVATION_REFUSED} _ ${ErrorInfo.MERR_NOT_ACTIVATED}"
        assertTrue(ShadowLog.getLogsForTag("result").any { it.msg.endsWith(codes) })
        assertTrue(client.all(DETECTION_SOMEBODY_MSG).isEmpty() && client.all(DETECTION_NOBODY_MSG).isEmpty())
        // Extraction still answers, with the refusal code and an empty feature, unlike the empty
        // content a missing file gets.
        val content = client.all(SEND_FACE_FEATURE).single()!!.getString("content")
        val result = GSONHelper.gson.fromJson(content, ExtractFeatureResult::class.java)
        assertEquals(ErrorInfo.MERR_NOT_ACTIVATED, result.code)
        assertEquals("", result.feature)
    }
}
