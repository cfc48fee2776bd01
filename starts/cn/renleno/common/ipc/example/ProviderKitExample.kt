/*
 * Runs the IPC kit's content-provider route in one process. EchoProvider hands out an EchoImpl
 * binder in a cursor's extras, and AidlProviderKit fetches it by querying the URI. The client then
 * sends one published request and one direct doAction before releasing. Results are printed, never
 * asserted.
 */
package cn.renleno.common.ipc.example

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import cn.renleno.common.ipc.AidlProviderKit
import cn.renleno.common.ipc.BundleKit
import cn.renleno.common.ipc.IAidlCallback
import cn.renleno.common.ipc.base.BaseAidlCommonImpl
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** A service's binder on the kit's base: doAction answers from its input, request publishes it. */
class EchoImpl : BaseAidlCommonImpl() {
    /**
     * Joins the action and the input with a colon: ECHO with 42 answers "ECHO: 42".
     */
    override fun doAction(action: String, json: Bundle): Bundle =
        BundleKit.setValue(action + ": " + BundleKit.getValue(json, ""))

    /**
     * The request's own bundle is published, so the listener prints "response HELLO from the
     * client".
     */
    override fun request(action: String, json: Bundle) = publishMsg(action, json)
    override fun reqTransactDescriptor(type: String, cmd: Int, data: ParcelFileDescriptor?, len: Int) {}
    override fun cameraTransactDescriptor(data: ParcelFileDescriptor?, width: Int, height: Int, len: Int) {}
}

/** Hands over an EchoImpl binder in its cursor's extras, under BundleKit.DEFAULT_KEY. */
class EchoProvider : ContentProvider() {
    /**
     * Any query, whatever its arguments, returns an empty one-column cursor carrying a fresh
     * EchoImpl, so each query hands out its own binder.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor =
        MatrixCursor(arrayOf("_id")).apply { extras = Bundle().apply { putBinder(BundleKit.DEFAULT_KEY, EchoImpl()) } }

    /**
     * Returning true marks the provider as loaded; the data methods are inert, since only query is
     * used.
     */
    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}

/**
 * The IPC kit's provider route, run under Robolectric:
 * mvn -B -q test -Dtest=ProviderKitExample
 */
@RunWith(RobolectricTestRunner::class)
class ProviderKitExample {

    @Test
    fun run() {
        // The host's part: the provider is registered as a device would from its manifest.
        Robolectric.setupContentProvider(EchoProvider::class.java, "cn.renleno.example")

        val kit = AidlProviderKit()
        // The URI's authority must equal the one registered above, or the query reaches no
        // provider.
        kit.init(RuntimeEnvironment.getApplication(), "content://cn.renleno.example/binder") { println("initComplete") }
        val listener = object : IAidlCallback.Stub() {
            override fun response(CMD: String, bundle: Bundle?) = println("response $CMD " + BundleKit.getValue(bundle, ""))
            override fun respTransactDescriptor(type: String, cmd: Int, data: ParcelFileDescriptor?, len: Int) {}
        }
        kit.addListener(listener)
        kit.request("HELLO", BundleKit.setValue("from the client"))
        println("doAction " + BundleKit.getValue(kit.doAction("ECHO", BundleKit.setValue(42)), ""))
        kit.removeListener(listener)
        kit.release()
        // Shows what doAction gives once release has run, in place of the echo.
        println("after release: doAction " + kit.doAction("ECHO", BundleKit.setValue(42)))
    }
}
