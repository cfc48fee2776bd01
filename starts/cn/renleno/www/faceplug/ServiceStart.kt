/*
 * Holds the helpers the tests share for binding FaceAidlService and moving bytes through shared
 * memory. It also runs the whole client flow once on a named picture: set parameters, extract its
 * feature, sync it as the only face, start the task and send the picture as frames for 3 s. It
 * then lists, deletes and lists again. Nothing is asserted; the listener prints each answer.
 */
package cn.renleno.www.faceplug

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.os.MemoryFile
import android.os.ParcelFileDescriptor
import cn.renleno.common.ipc.AidlServiceKit
import cn.renleno.common.ipc.BundleKit
import cn.renleno.common.ipc.IAidlCallback
import cn.renleno.common.ipc.annotates.ActionInfo
import cn.renleno.common.ipc.annotates.PackageInfo
import cn.renleno.common.ipc.bean.FaceParamData
import cn.renleno.common.ipc.contants.Action
import cn.renleno.common.ipc.utils.MemoryFileHelper
import cn.renleno.www.common.model.ExtractFeatureResult
import cn.renleno.www.common.util.GSONHelper
import cn.renleno.www.faceplug.model.FaceInfoModel
import cn.renleno.www.faceplug.service.FaceAidlService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import java.io.FileDescriptor

/**
 * Binds FaceAidlService as a client app does. Robolectric does not bind a manifest service by
 * itself, so this does the system's part first: it creates the service and hands its binder to
 * bindService.
 */
fun bindFaceService(context: Context, onConnected: () -> Unit = {}): AidlServiceKit {
    val intent = Intent(ActionInfo.CN_RENLENO_FACE_AIDL_SERVICE).setPackage(PackageInfo.CN_RENLENO_Face_IDENTIFY)
    // create runs the service's onCreate, and its onBind binder is registered for this intent,
    // built from the same package and action that kit.init gets below.
    val service = Robolectric.buildService(FaceAidlService::class.java, intent).create().get()
    shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
        intent, ComponentName(context, FaceAidlService::class.java), service.onBind(intent))

    val kit = AidlServiceKit()
    kit.init(context, PackageInfo.CN_RENLENO_Face_IDENTIFY, ActionInfo.CN_RENLENO_FACE_AIDL_SERVICE, onConnected)
    // The bind is delivered on the main looper; idling it runs the connection callback, so
    // onConnected has fired by the time this returns.
    shadowOf(Looper.getMainLooper()).idle()
    return kit
}

/** Writes the bytes into a MemoryFile and sends a dup of its descriptor, kept open until send returns. */
fun shareBytes(bytes: ByteArray, send: (ParcelFileDescriptor, Int) -> Unit) {
    val memoryFile = MemoryFile("client", bytes.size)
    try {
        memoryFile.writeBytes(bytes, 0, 0, bytes.size)
        // getFileDescriptor is hidden in MemoryFile, so it is reached by reflection.
        val fd = MemoryFile::class.java.getDeclaredMethod("getFileDescriptor").invoke(memoryFile) as FileDescriptor
        // The receiver gets its own dup of the descriptor, while the MemoryFile is closed in
        // finally even if send throws.
        send(ParcelFileDescriptor.dup(fd), bytes.size)
    } finally {
        memoryFile.close()
    }
}

/** What arrives over shared memory: the bytes as text. */
fun readShared(data: ParcelFileDescriptor, len: Int): String {
    // len comes from the sender; the bytes are read as UTF-8, the charset that Kotlin's String and
    // toByteArray both use.
    val bytes = ByteArray(len)
    MemoryFileHelper.openMemoryFile(data, len, MemoryFileHelper.OPEN_READONLY).readBytes(bytes, 0, 0, len)
    return String(bytes)
}

/**
 * The service as a client app uses it, under Robolectric, for a picture of a face:
 * mvn -B -q test -Dtest=ServiceStart -Dpicture=/path/to/face.jpg
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ServiceStart {

    @Test
    fun run() {
        val picture = namedPicture()
        ShadowLog.stream = System.out
        val app = RuntimeEnvironment.getApplication()
        val kit = bindFaceService(app) { println("client: initComplete") }
        val listener = object : IAidlCallback.Stub() {
            // Prints every key of the answer with its value; a null bundle prints null.
            override fun response(CMD: String, bundle: Bundle?) =
                println("client: response $CMD " + bundle?.keySet()?.associateWith { bundle.get(it) })

            override fun respTransactDescriptor(type: String, cmd: Int, data: ParcelFileDescriptor, len: Int) =
                println("client: respTransactDescriptor $type " + readShared(data, len))
        }
        kit.addListener(listener)

        // Rotation 0 and threshold 70 are set first, so the recognition below runs with them.
        kit.request(Action.PUBLIC_FACE_INFO.toString(), BundleKit.setValue(FaceParamData(0, 70, 0, 0, 0)))
        var feature = ""
        // Catches only the extraction answer. Like the tests, this relies on the answer arriving
        // before request returns, so that feature is set for the sync.
        val extractor = object : IAidlCallback.Stub() {
            override fun response(CMD: String, bundle: Bundle?) {
                if (CMD == Action.SEND_FACE_FEATURE.toString()) {
                    feature = GSONHelper.gson.fromJson(bundle!!.getString("content"), ExtractFeatureResult::class.java).feature
                }
            }

            override fun respTransactDescriptor(type: String, cmd: Int, data: ParcelFileDescriptor?, len: Int) {}
        }
        kit.addListener(extractor)
        kit.request(Action.FACE_EXTRACT_FEATURE.toString(), BundleKit.setValue(picture))
        kit.removeListener(extractor)

        // The empty token marks face-1 as new, and as the only face listed it replaces whatever
        // was stored; on a picture without a face the feature is empty.
        val faces = GSONHelper.gson.toJson(listOf(FaceInfoModel(feature, "face-1", "")))
        shareBytes(faces.toByteArray()) { pfd, len -> kit.doActionParce(Action.FACE_ADD_FEATURE.toString(), 0, pfd, len) }
        kit.request(Action.FACE_TASK_START.toString())

        val frame = pictureFrame(picture)
        // Sends one frame every 200 ms for 3000 ms, about 15 frames, then waits 500 ms more for
        // late answers.
        val end = System.currentTimeMillis() + 3000
        while (System.currentTimeMillis() < end) {
            shareBytes(frame) { pfd, len -> kit.doActionParce(pfd, 640, 480, len) }
            Thread.sleep(200)
        }
        Thread.sleep(500)

        // The second list shows the store after face-1 was deleted.
        kit.request(Action.FACE_LIST_FEATURE.toString())
        kit.request(Action.FACE_DEL_FEATURE.toString(), BundleKit.setValue("face-1"))
        kit.request(Action.FACE_LIST_FEATURE.toString())
        kit.removeListener(listener)
        kit.unBindService(app)
        println("client: unbound")
    }
}
