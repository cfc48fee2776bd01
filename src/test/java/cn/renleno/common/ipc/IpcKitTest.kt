/*
 * Robolectric tests of the IPC kit: connecting through a content provider, fanning messages out to
 * listeners, BundleKit's typed values, parcel round trips of the beans, reading shared memory and
 * the AIDL callback proxy. Heard records each callback as one string, so every test asserts on a
 * single ordered list. Listeners added through any EchoImpl are reached by the static publishMsg,
 * so each test removes the ones it added.
 */
package cn.renleno.common.ipc

import android.graphics.Rect
import android.os.Binder
import android.os.Bundle
import android.os.MemoryFile
import android.os.Parcel
import android.os.ParcelFileDescriptor
import android.os.Parcelable
import cn.renleno.common.ipc.base.BaseAidlCommonImpl
import cn.renleno.common.ipc.example.EchoImpl
import cn.renleno.common.ipc.example.EchoProvider
import cn.renleno.common.ipc.bean.AlarmMessageBean
import cn.renleno.common.ipc.bean.CallModel
import cn.renleno.common.ipc.bean.DeleFaceBean
import cn.renleno.common.ipc.bean.FaceParamData
import cn.renleno.common.ipc.bean.QrcodeModel
import cn.renleno.common.ipc.bean.QrcodeResponse
import cn.renleno.common.ipc.utils.MemoryFileHelper
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.FileDescriptor

class Heard : IAidlCallback.Stub() {
    val responses = ArrayList<String>()
    override fun response(CMD: String, bundle: Bundle?) {
        // A null bundle gives null here, and the concatenation turns it into "null", as the proxy
        // test expects.
        responses.add(CMD + "=" + BundleKit.getValue(bundle, ""))
    }

    override fun respTransactDescriptor(type: String, cmd: Int, data: ParcelFileDescriptor?, len: Int) {
        // Records whether a descriptor arrived, not what it holds.
        responses.add("$type/$cmd/$len/" + (data != null))
    }
}

@RunWith(RobolectricTestRunner::class)
class IpcKitTest {

    @Test
    fun providerKitConnectsThroughTheCursorExtrasAndDoesNothingAfterRelease() {
        Robolectric.setupContentProvider(EchoProvider::class.java, "echo")
        val kit = AidlProviderKit()
        var initialised = false
        kit.init(RuntimeEnvironment.getApplication(), "content://echo/binder") { initialised = true }
        val heard = Heard()
        kit.addListener(heard)

        // request answers through the listeners (PING=one), while doAction returns its answer
        // directly.
        kit.request("PING", BundleKit.setValue("one"))
        assertEquals("DO: two", BundleKit.getValue(kit.doAction("DO", BundleKit.setValue("two")), ""))

        // After release, requests reach no listener and doAction gives an empty bundle rather than
        // throwing.
        kit.release()
        kit.request("PING", BundleKit.setValue("three"))
        assertTrue(initialised)
        assertEquals(listOf("PING=one"), heard.responses)
        assertTrue(kit.doAction("DO").isEmpty)
        // Removing through a new EchoImpl works because the listeners are shared, not kept per
        // instance.
        EchoImpl().removeListener(heard)
    }

    @Test
    fun publishMsgReachesEveryRegisteredListenerAndNoRemovedOne() {
        val first = Heard()
        val second = Heard()
        EchoImpl().addListener(first)
        EchoImpl().addListener(second)
        // publishMsg is static and reaches every listener added so far.
        BaseAidlCommonImpl.publishMsg("A", BundleKit.setValue(1))
        EchoImpl().removeListener(first)
        BaseAidlCommonImpl.publishMsg("B", BundleKit.setValue(2))
        EchoImpl().removeListener(second)

        assertEquals(listOf("A=1"), first.responses)
        assertEquals(listOf("A=1", "B=2"), second.responses)
    }

    @Test
    fun bundleKitKeepsTypedValuesAndGivesDefaultsByItsRules() {
        // The unkeyed setValue creates the bundle; the keyed calls add to it and return it.
        val bundle = BundleKit.setValue("id", 7L, BundleKit.setValue(byteArrayOf(1, 2)))
        BundleKit.setValue("list", listOf(1), bundle)
        BundleKit.setValue("none", null, bundle)
        BundleKit.setValue("rect", Rect(1, 2, 3, 4), bundle)

        assertEquals(7L, BundleKit.getValue("id", 0L, bundle))
        assertArrayEquals(byteArrayOf(1, 2), BundleKit.getValue(bundle, ByteArray(0)))
        assertEquals(Rect(1, 2, 3, 4), BundleKit.getValue("rect", Rect(), bundle))
        // A stored value whose type differs from the default's gives the default, as does a key
        // stored with null.
        assertEquals("default", BundleKit.getValue("list", "default", bundle))
        assertEquals("default", BundleKit.getValue("none", "default", bundle))
        assertEquals(5, BundleKit.getValue("missing", 5, bundle))
        // A null bundle gives null, not the default.
        assertNull(BundleKit.getValue(null, 5))
    }

    @Test
    fun everyParcelableBeanSurvivesAParcelRoundTrip() {
        val alarm = AlarmMessageBean().apply { id = "1"; bedId = "b"; alarmInfo = "drip" }
        val call = CallModel().apply { sessionId = "s"; callDescribe = "bed 3"; isActive = true }
        val face = DeleFaceBean(1, 2, 3, 4, 0, "face-9", 0.9f, 0.5f, 99L)
        for (bean in listOf(alarm, call, face, QrcodeModel("u", "c"), QrcodeResponse("u", 3, "bad"))) {
            // Compared by toString, which must list every field for this to catch a field that was
            // lost.
            assertEquals(bean.toString(), roundTrip(bean).toString())
        }
        val param = roundTrip(FaceParamData(90, 75, 1, 60, 1))
        // Checked field by field, in the order the constructor takes them.
        assertEquals(listOf(90, 75, 1, 60, 1), with(param) {
            listOf(faceRotation, faceThoThreshold, faceTopBottomFrame, faceLivenessScore, isFaceLivenessEnable)
        })
    }

    private fun <T : Parcelable> roundTrip(bean: T): T {
        val parcel = Parcel.obtain()
        // writeParcelable writes the class name before the fields, so readParcelable can find
        // CREATOR with the loader it is given.
        parcel.writeParcelable(bean, 0)
        parcel.setDataPosition(0)
        return parcel.readParcelable<T>(javaClass.classLoader)!!.also { parcel.recycle() }
    }

    @Test
    fun memoryFileHelperReadsWhatAMemoryFileWrote() {
        val bytes = "[{\"faceId\":\"7\"}]".toByteArray()
        val memoryFile = MemoryFile("test", bytes.size)
        memoryFile.writeBytes(bytes, 0, 0, bytes.size)
        // The descriptor is taken by reflection, and dup gives the reader its own descriptor, as a
        // sending process would.
        val fd = MemoryFile::class.java.getDeclaredMethod("getFileDescriptor").invoke(memoryFile) as FileDescriptor
        val reader = MemoryFileHelper.openMemoryFile(ParcelFileDescriptor.dup(fd), bytes.size, MemoryFileHelper.OPEN_READONLY)
        val read = ByteArray(bytes.size + 2)

        // Of the 16 bytes, reading from offset 2 into read[4] cuts the count of 100 to 14.
        assertEquals(bytes.size - 2, reader.readBytes(read, 2, 4, 100))
        reader.close()
        // Closed only after the read, as the sender must keep it open until then.
        memoryFile.close()
        assertEquals("\"faceId\":\"7\"}]", String(read, 4, bytes.size - 2))
    }

    @Test
    fun callbackProxyMarshalsBothCallsToTheStubAcrossAParcel() {
        val heard = Heard()
        val remote = object : Binder() {
            // reply may be null, and the stub then writes into a fresh parcel.
            override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int) =
                heard.onTransact(code, data, reply ?: Parcel.obtain(), flags)
        }
        // A plain Binder has no local interface attached, so asInterface returns a proxy that
        // marshals each call.
        val proxy = IAidlCallback.Stub.asInterface(remote)
        // A pipe supplies a real descriptor to marshal.
        val pipe = ParcelFileDescriptor.createPipe()

        proxy.response("CMD", BundleKit.setValue("x"))
        proxy.respTransactDescriptor("TYPE", 3, pipe[0], 12)
        proxy.response("EMPTY", null)

        // Shows that the calls went through the parcel and not straight to Heard.
        assertTrue(proxy !is Heard)
        assertEquals(listOf("CMD=x", "TYPE/3/12/true", "EMPTY=null"), heard.responses)
    }
}
