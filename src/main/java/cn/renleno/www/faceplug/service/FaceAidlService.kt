/*
 * A bound Android service that exposes face operations to other processes over AIDL and pushes
 * every result back through registered callbacks rather than return values. Clients send commands
 * to request by action string, and pass large payloads, such as face batches to insert and camera
 * frames, as shared-memory descriptors. Replies go out through sendMsg, which maps an internal
 * state code to an Action and calls each live listener. The companion object holds state that the
 * service and every binder share: the context, the repository, the listener list and a two-slot
 * queue of insert results. reqTransactDescriptor fills that queue and a FACE_ADD broadcast drains
 * it.
 */
package cn.renleno.www.faceplug.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import android.os.MemoryFile
import android.os.ParcelFileDescriptor
import android.os.RemoteCallbackList
import android.util.Log

import cn.renleno.common.ipc.BundleKit
import cn.renleno.common.ipc.IAidlCallback
import cn.renleno.common.ipc.IAidlCommon
import cn.renleno.common.ipc.bean.DeleFaceBean
import cn.renleno.common.ipc.bean.FaceParamData
import cn.renleno.common.ipc.contants.Action
import cn.renleno.common.ipc.utils.MemoryFileHelper
import cn.renleno.www.common.log4.Log4
import cn.renleno.www.common.sp.SPreference
import cn.renleno.www.common.util.GSONHelper
import cn.renleno.www.faceplug.db.FaceDatabaseManage
import cn.renleno.www.faceplug.model.FaceModel
import cn.renleno.www.faceplug.util.*

import java.io.FileDescriptor
import java.io.IOException
import java.util.concurrent.ArrayBlockingQueue

class FaceAidlService : Service() {



    /**
     * Android runs onCreate before onBind, so the lateinit repository and the context exist before
     * any binder call reaches them through the companion object.
     */
    override fun onCreate() {
        mContext = this
        Log4.config(application)
        Log4.configMoreLog4()
        repository = FaceHrRepository(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * The queue lives in the companion object and would otherwise still hold insert results when a
     * later service instance starts.
     */
    override fun onDestroy() {
        mAddDataQueue.clear()
        repository.onDestory()
        super.onDestroy()
    }

    /**
     * Every bind creates a new binder, but all of them share one listener list, so a broadcast
     * started from any client reaches every registered listener.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return AidlBinder()
    }


    class AidlBinder : IAidlCommon.Stub() {

        override fun addListener(callback: IAidlCallback?) {
            mRemoteCallbackList.register(callback)
        }

        override fun removeListener(callback: IAidlCallback?) {
            mRemoteCallbackList.unregister(callback)
        }

        /**
         * Copies len bytes out of the client's shared-memory region, but only the FACE_ADD_FEATURE
         * action uses them. Kotlin's String(ByteArray) decodes those bytes as UTF-8 text before it
         * hands them to batchInsertFace.
         */
        override fun reqTransactDescriptor(action: String?, code: Int, pfd: ParcelFileDescriptor?, len: Int) {
            try {
                if (pfd == null || len < 0) {
                    return
                }
                val file = MemoryFileHelper.openMemoryFile(pfd, len, MemoryFileHelper.OPEN_READONLY)
                val byte = ByteArray(len)
                file.readBytes(byte, 0, 0, len)
                file.close()
                if (action == Action.FACE_ADD_FEATURE.toString()) {//添加


                    val content = String(byte)

                    // The queue holds at most two results. When it is full, offer leaves it
                    // unchanged, and the FACE_ADD broadcast that follows sends and removes the
                    // oldest entry.
                    mAddDataQueue.offer(GSONHelper.gson.toJson(FaceDatabaseManage.batchInsertFace(content)))
                    sendMsg(FACE_ADD, null)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                try {
                    // This runs on every exit, including the early return for a negative length,
                    // so the descriptor received here is always closed.
                    pfd?.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }

        /**
         * No branch returns a value. Each branch answers through sendMsg, and every registered
         * listener receives the answer, not only the caller.
         */
        override fun request(action: String?, data: Bundle?) {
            if (action == Action.FACE_TASK_START.toString()) {//开始人脸识别
                val datap = Bundle()

                datap.putString(bundleContent, FACETYPE)
                sendMsg(FACE_TYPE, datap)
                repository.startFaceThread()
                initCallBack()
            } else if (action == Action.DETECTION_SOMEBODY_MSG.toString()) {//获取人脸检测结果

            } else if (action == Action.PUBLIC_FACE_INFO.toString()) {
                try {
                    // The Bundle comes from another process, so it needs this class's loader
                    // before getParcelable can rebuild FaceParamData.
                    data?.classLoader = this.javaClass.classLoader
                    val datam = data?.getParcelable<FaceParamData>(BundleKit.DEFAULT_KEY)
                    // Assigning to these delegates writes the preference. The defaults of 70f and
                    // 1 only matter on reads. If datam is null, the !! throws before either value
                    // is written.
                    var threshold by SPreference(mContext!!, FaceThoThreshold, 70f)
                    var rotation by SPreference(mContext!!, FaceRotation, 1)
                    threshold = datam?.faceThoThreshold!!.toFloat()
                    // For example, a faceRotation of 90 is stored as 2.
                    rotation = getChangeRotation(datam.faceRotation)

                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else if (action == Action.FACE_ADD_FEATURE.toString()) {//添加
                // No new entry is queued on this path, so the broadcast resends the oldest pending
                // result. If the queue is empty, sendFaceData returns early and poll returns null.
                sendMsg(FACE_ADD, null)
            } else if (action == Action.FACE_DEL_FEATURE.toString()) { //删除
                val faceId = data?.getString(BundleKit.DEFAULT_KEY)
                // Removes every stored face whose serverId equals faceId, then echoes faceId back
                // to listeners even when nothing matched.
                FaceDatabaseManage.delFace((FaceDatabaseManage.getFacelist() as ArrayList<FaceModel>).filter { it.serverId == faceId })
                FaceDatabaseManage.faceRefresh()
                sendMsg(FACE_DEL, Bundle().apply { putString(bundleContent, faceId) })
            } else if (action == Action.FACE_LIST_FEATURE.toString()) { //list
                sendMsg(FACE_LIST, Bundle().apply { putString(bundleContent, GSONHelper.gson.toJson(FaceDatabaseManage.getFacelist())) })
            } else if (action == Action.FACE_EXTRACT_FEATURE.toString()) { //提取特征值
                val path = data!!.getString(BundleKit.DEFAULT_KEY)
                // The text that picToData returns for the image path goes back under bundleContent
                // with the SEND_FACE_FEATURE action.
                val s = repository.picToData(path)
                Log.e("FACE_EXTRACT_FEATURE", "s: " + s)
                val sendBundle = Bundle()
                sendBundle.putString(bundleContent, s)
                sendMsg(FACE_SEND_FEATURE, sendBundle)
            }
        }

        override fun cameraTransactDescriptor(pfd: ParcelFileDescriptor?, width: Int, height: Int, len: Int) {
            try {
                if (pfd == null || len < 0) {
                    return
                }

                // Each frame is copied into a fresh array, so the repository receives a buffer
                // that does not depend on the client's memory region.
                val file = MemoryFileHelper.openMemoryFile(pfd, len, MemoryFileHelper.OPEN_READONLY)
                val byte = ByteArray(len)
                file.readBytes(byte, 0, 0, len)
                file.close()

                repository.setCameraData(byte)
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                try {
                    pfd?.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }

        }

        /**
         * 发送广播保存code和相关数据
         */
        fun sendMsg(state: Int, data: Bundle?) {
            // One broadcast at a time: RemoteCallbackList refuses a second beginBroadcast while one
            // runs, and the repository's threads send while binder calls do.
            synchronized(mRemoteCallbackList) {
                // beginBroadcast returns a snapshot count of live callbacks. getBroadcastItem
                // indexes are valid only until finishBroadcast.
                val broadcastCount = mRemoteCallbackList.beginBroadcast()
                try {
                    for (i in 0 until broadcastCount) {
                        // A state code not matched below makes the loop call nothing, but the
                        // broadcast still finishes normally.
                        if (state == NOBODY_DETECTION) {
                            mRemoteCallbackList.getBroadcastItem(i).response(Action.DETECTION_NOBODY_MSG.toString(), data)
                        } else if (state == SOMEBODY_DETECTION) {
                            mRemoteCallbackList.getBroadcastItem(i).response(Action.DETECTION_SOMEBODY_MSG.toString(), data)
                        } else if (state == RECOGNITION_RES) {
                            mRemoteCallbackList.getBroadcastItem(i).response(Action.RECOGNITION_RESULT.toString(), data)
                        } else if (state == FACE_TYPE) {
                            mRemoteCallbackList.getBroadcastItem(i).response(Action.FACE_ENGINE_TYPE.toString(), data)
                        } else if (state == FACE_ADD) {
                            sendFaceData(mRemoteCallbackList, i)
                        } else if (state == FACE_DEL) {
                            mRemoteCallbackList.getBroadcastItem(i).response(Action.FACE_DEL_FEATURE.toString(), data)
                        } else if (state == FACE_LIST) {
                            mRemoteCallbackList.getBroadcastItem(i).response(Action.FACE_LIST_FEATURE.toString(), data)
                        } else if (state == GET_FACES) {
                            mRemoteCallbackList.getBroadcastItem(i).response(Action.FACE_GET_FEATURES.toString(), data)
                        }else if (state == FACE_SEND_FEATURE) {
                            mRemoteCallbackList.getBroadcastItem(i).response(Action.SEND_FACE_FEATURE.toString(), data)
                        }
                    }
                } catch (e: Exception) {
                    // An exception from one listener ends the loop, so the listeners after it skip
                    // this message. finishBroadcast still runs.
                    Log.e("FaceAidlServic", "emd: " + e.toString())
                } finally {
                    mRemoteCallbackList.finishBroadcast()
                    // Every listener has had the oldest added list, so it is taken off, heard or not.
                    if (state == FACE_ADD) mAddDataQueue.poll()
                }
            }
        }

        /**
         * Sends the queue head without removing it, so every listener in one broadcast receives
         * the same entry. Each listener gets its own MemoryFile.
         */
        fun sendFaceData(remoteCallbackList: RemoteCallbackList<IAidlCallback>, pos: Int) {
            var memoryFile: MemoryFile? = null
            var pfd: ParcelFileDescriptor? = null
            try {
                // On an empty queue the method returns at once, and the finally block only sees
                // nulls.
                val take = mAddDataQueue.peek() ?: return
                val b = take.toByteArray()

                // The region is sized to the exact UTF-8 byte count, and b.size is passed as the
                // length, so the receiver reads the whole text.
                memoryFile = MemoryFile("servicefaceToken", b.size)
                memoryFile.writeBytes(b, 0, 0, b.size)
                // getFileDescriptor is not public on MemoryFile, so it is reached by reflection.
                // dup gives an independent descriptor that binder copies to the receiver before
                // both are closed below.
                val method = MemoryFile::class.java.getDeclaredMethod("getFileDescriptor")
                pfd = ParcelFileDescriptor.dup(method.invoke(memoryFile) as FileDescriptor)
                remoteCallbackList.getBroadcastItem(pos).respTransactDescriptor(Action.FACE_ADD_FEATURE.toString(), 0, pfd, b.size)
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                try {
                    memoryFile?.close()
                    pfd?.close()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }


        /**
         * 初始化人脸检测与识别回调
         */
        fun initCallBack() {
            // A code of 0 reports nobody. Any other code reports the face rectangle stretched 20
            // px up and 20 px down: top 100 and bottom 300 become 80 and 320. A null rect with a
            // nonzero code throws at the !!.
            repository.setdeleListener {
                when (it.code) {
                    0 -> {
                        val datap = Bundle()

                        datap.putString(bundleContent, "revicer:: nobody")
                        sendMsg(NOBODY_DETECTION, datap)
                    }
                    else -> {
                        val datap = Bundle()

                        val bean = DeleFaceBean(it.rect!!.left, it.rect!!.top - 20, it.rect!!.right, it.rect!!.bottom + 20)
                        datap.putParcelable(BundleKit.DEFAULT_KEY, bean)
                        sendMsg(SOMEBODY_DETECTION, datap)
                    }
                }

            }

            repository.setrecoListener {
                // Copies the face rectangle, the code, faceId and similarity into the bean that
                // listeners receive as the recognition result.
                val bean = DeleFaceBean(it.faceRect.left,it.faceRect.top,it.faceRect.right,it.faceRect.bottom,it.code,it.faceId,it.similarity,0f,0L)
                Log.e("recoLiveData", "x:: " + it.code + "s: " + it.similarity)
                getFaceImageByFaceToken(bean)
            }

            // This broadcast carries no data and runs once both repository listeners are
            // installed.
            sendMsg(GET_FACES, null)
        }

        /**
         * 发送人脸识别结果
         */
        fun getFaceImageByFaceToken(face: DeleFaceBean) {
            // Wraps the recognition bean under bundleContent and broadcasts it with the
            // RECOGNITION_RESULT action.
            try {
                val datap = Bundle()

                datap.putParcelable(bundleContent, face)
                sendMsg(RECOGNITION_RES, datap)
            } catch (e: Exception) {
                e.printStackTrace()
            }


        }

        override fun doAction(action: String?, data: Bundle?): Bundle? {


            return null
        }

        /**
         * Maps degree values to stored codes: 270 becomes 3 and 10 becomes 5. Any other value
         * falls back to 1, the same code as 0.
         */
        fun getChangeRotation(num: Int): Int = when (num) {
            0 -> 1
            90 -> 2
            270 -> 3
            180 -> 4
            10 -> 5
            else -> 1
        }
    }

    /**
     * These fields outlive any single binder, and the repository's listener threads send through
     * them while binder threads are also sending.
     */
    companion object {
        var mContext: Context? = null
        lateinit var repository: FaceHrRepository
        var mRemoteCallbackList = RemoteCallbackList<IAidlCallback>()
        /**
         * A capacity of 2 caps how many insert results can wait for a FACE_ADD broadcast.
         */
        var mAddDataQueue = ArrayBlockingQueue<String>(2)

    }
}
