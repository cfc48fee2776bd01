/*
 * Runs face detection and recognition on camera frames with the ArcSoft FaceEngine, using two
 * coroutines linked by bounded queues. Frames come in through setCameraData. The detection loop
 * finds the largest face in each frame, reports it to deleListener, and hands the face and its
 * frame to the recognition loop. The recognition loop extracts a feature and compares it with
 * every stored feature in FaceDatabaseManage, reporting matches or late failures to recoListener.
 * Engine setup starts at construction, processing starts only with startFaceThread, and onDestory
 * stops the loops before the engine is released; failRecoBegin is written by both loops.
 */
package cn.renleno.www.faceplug.service

import android.content.Context
import android.graphics.Rect
import android.util.Log

import cn.renleno.www.common.sp.SPreference
import cn.renleno.www.common.util.logInfo
import cn.renleno.www.faceplug.db.FaceDatabaseManage
import cn.renleno.www.faceplug.util.FaceRotation
import cn.renleno.www.faceplug.util.FaceThoThreshold
import cn.renleno.www.faceplug.util.IDENTIFY_RES_Fail
import cn.renleno.www.faceplug.util.IDENTIFY_RES_SUCCESS

import com.arcsoft.face.ErrorInfo
import com.arcsoft.face.FaceEngine
import com.arcsoft.face.FaceFeature
import com.arcsoft.face.FaceInfo
import com.arcsoft.face.FaceSimilar
import com.arcsoft.face.VersionInfo

import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Constructing an instance starts engine initialization and loads the face database; callers must
 * still call startFaceThread before any frame is processed.
 */
class FaceHrRepository (var mContext: Context){

    /**
     * Holds one frame: offer in setCameraData drops a new frame while one is still waiting, so
     * detection never builds a backlog.
     */
    lateinit var mFeedFrameQueue: ArrayBlockingQueue<ByteArray>
    /**
     * Holds five detected faces; once full, the offer in the collect block drops new ones until
     * recognition catches up.
     */
    lateinit var mRecognizeDataQueue: ArrayBlockingQueue<RecoFace>

    val scope = CoroutineScope(Dispatchers.IO)
    lateinit var jobFace: Job
    lateinit var jobInit: Job
    /**
     * Used as the frame size in every detect and extract call, so the NV21 byte arrays fed in must
     * match these dimensions.
     */
    var width: Int = 640
    var height: Int = 480
    @Volatile var isActive = true
    /**
     * Epoch millis when the current run of below-threshold comparisons began, or 0 when no run is
     * open.
     */
    @Volatile var failRecoBegin = 0L

    /**
     * Persisted setting compared against score times 100, so the default 70 accepts similarity
     * scores above 0.7.
     */
    var  mSearchThreshold:Float by SPreference(mContext,FaceThoThreshold, 70F)
    var cameraRotation:Int by SPreference(mContext,FaceRotation, 1)


    private lateinit var faceEngine: FaceEngine

    @Volatile var isInitSuccess = false

    init {
        initSdk()
        FaceDatabaseManage.initData(mContext)
    }

    /**
     * No-op defaults let the loops call the listeners before any are set.
     */
    var deleListener: (DetectionFace) -> Unit = {   }
    var recoListener: (FaceRecoPerson) -> Unit = {  }

    fun initSdk() {
        mFeedFrameQueue = ArrayBlockingQueue(1)
        mRecognizeDataQueue = ArrayBlockingQueue(5)
        // isInitSuccess turns true only when init returns MOK; otherwise the detection loop keeps
        // skipping and no frame is ever read.
        jobInit = scope.launch {
            isInitSuccess = initFaceEngine()
        }
        faceThreadBuild()
    }

    private fun initFaceEngine():Boolean{

        faceEngine = FaceEngine()
        val afCode: Int = faceEngine.active(mContext,"YOUR_APP_ID","YOUR_SDK_KEY")
        Log.e("result","方向："+cameraRotation)
        val initCode: Int = faceEngine.init(mContext, 0L, 1, 16, 20, 61)

        Log.e(  "result", "激活结果："+afCode +" _ "+ initCode)
        logInfo("激活结果："+afCode +" _ "+ initCode)

        val versionInfo: VersionInfo = VersionInfo()
        faceEngine.getVersion(versionInfo)
        return initCode ==   ErrorInfo.MOK
     }

    private fun faceThreadBuild() {
        // LAZY keeps both loops idle until startFaceThread; they run as children of jobFace, so
        // cancelling it cancels both.
        jobFace = scope.launch(start = CoroutineStart.LAZY )  {
            async { feedFrameThread() }
            async { recognizeThread() }
        }
    }
 fun startFaceThread(){
    jobFace.start()
}

    /**
     *  检测线程
     *  */
    suspend fun feedFrameThread() {
        delay(1)
        // The flow's emit and collect run in the same coroutine, so each detected face is offered
        // to the recognition queue before the next frame is polled.
        flow<RecoFace> {
            while (isActive) {
                if (!isInitSuccess){
                    continue
                }
                try {
                    val faceInfoList: MutableList<FaceInfo> = ArrayList()
                    // Polled, so the loop sees isActive turn false while no frame comes.
                    val mData = mFeedFrameQueue.poll(100, TimeUnit.MILLISECONDS) ?: continue

                    val faceEngineCode: Int = faceEngine.detectFaces(
                                mData, width, height,
                                FaceEngine.CP_PAF_NV21,
                                faceInfoList
                            )

                    if (faceEngineCode != ErrorInfo.MOK || faceInfoList.size == 0) {
                        // Nobody in the frame ends the failure timer of whoever was there.
                        failRecoBegin = 0L
                        deleListener(DetectionFace(0, null))
                        continue
                    }

                    // Only the largest face moves on to recognition, and its rect is reported to
                    // deleListener.
                    val mFaceInfo: FaceInfo? = getMaxFace(faceInfoList)
                    deleListener(DetectionFace(1, mFaceInfo?.rect))
                    mFaceInfo?.let { emit(RecoFace(it, mData)) }
                } catch (e: Exception) {
                    e.printStackTrace()
               }
            }
        }.collect {
            mRecognizeDataQueue.offer(it)
        }
    }


    /**
     *  特征提取与比较线程
     *  */
    fun recognizeThread() {
        while (isActive) {
            try {
                // The timed poll lets the loop check isActive again when no face arrives.
                val ft: RecoFace = mRecognizeDataQueue.poll(100, TimeUnit.MILLISECONDS) ?: continue
                val faceFeature = FaceFeature()
                val frsCode: Int = faceEngine.extractFaceFeature(
                    ft.data, width, height,
                    FaceEngine.CP_PAF_NV21, ft.faceinfo, faceFeature
                )
                // A failed extraction also clears the failure timer, so only consecutive
                // successful-but-unmatched comparisons count toward it.
                if (frsCode != ErrorInfo.MOK || faceFeature.featureData == null) {
                    failRecoBegin = 0L
                    continue
                }
                // Example: a score of 0.82 gives 82 > 70, so recoListener receives success with
                // that face's serverId.
                for (face in FaceDatabaseManage.mFaceList) {
                    val faceSimilar = FaceSimilar()
                    val faceFeatureSrc = FaceFeature(face.feature)
                    val fsCode: Int = faceEngine.compareFaceFeature(
                        faceFeature,  faceFeatureSrc, faceSimilar
                    )
                    if (fsCode != ErrorInfo.MOK) {
                        continue
                    }
                    if (faceSimilar.score * 100 > mSearchThreshold) {
                        Log.e("recognizeThread",
                            "threshold: " + faceSimilar.score * 100 + " serveerID: " + face.serverId
                        )

                         recoListener(
                           FaceRecoPerson(IDENTIFY_RES_SUCCESS,ft.faceinfo.rect, faceSimilar.score,face.serverId)
                        )

                    } else {
                        // Example: a first miss at 1000 ms sets the start to 1000; later misses
                        // before 9001 ms skip to the next stored face, and a miss at 9001 ms (8001
                        // ms elapsed) reports failure with id "0".
                        if (failRecoBegin == 0L) {
                            failRecoBegin = System.currentTimeMillis()
                        }
                        //首次比对失败时开始计时，超过重试时间仍未匹配才回调识别失败
                        if (retryExpired(failRecoBegin)) {

                            recoListener(
                                FaceRecoPerson(IDENTIFY_RES_Fail,ft.faceinfo.rect, faceSimilar.score,"0")
                            )
                        } else {
                            continue
                        }
                    }
                    // After a success or failure is reported, the timer is cleared so the next run
                    // of misses starts fresh.
                    failRecoBegin = 0
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
         }
    }

    /**
     * The argument is a start timestamp; the strict comparison means exactly 8000 ms has not
     * expired yet.
     */
    fun retryExpired(timeInterval: Long): Boolean {
        val elapsed = System.currentTimeMillis() - timeInterval
        return elapsed > 8000
    }

    fun setCameraData(byteArray: ByteArray){
        mFeedFrameQueue.offer(byteArray)
    }

    fun setdeleListener(data: (DetectionFace) -> Unit){
        deleListener = data
    }

    fun setrecoListener(data: (FaceRecoPerson) -> Unit){
        recoListener = data
    }

    /**
     * Returns null only for an empty list; on equal areas the earlier face is kept, and the first
     * face compared with itself gives 0.
     */
    private fun getMaxFace(faceInfoList: List<FaceInfo>): FaceInfo? {
        var mFaceInfo: FaceInfo? = null
        for (faceInfo in faceInfoList) {
            if (mFaceInfo == null) {
                mFaceInfo = faceInfo
            }
           if (compareRect(faceInfo.rect,mFaceInfo.rect)==1)
            {
                mFaceInfo = faceInfo
            }
        }
        return mFaceInfo
    }



    /**
     * Compares rect areas; for example, 100x120 = 12000 against 110x100 = 11000 gives 1.
     */
    fun compareRect(r1:Rect,r2:Rect) :Int{

        return if (r1.width() * r1.height() > r2.width() * r2.height()) {
            1
        } else {
            if (r1.width() * r1.height() == r2.width() * r2.height()) {
                0
            } else {
                -1
            }
        }
    }

    /**
     * Queued frames and faces are dropped first; runBlocking then blocks the calling thread until
     * init and both loops have finished.
     */
    fun onDestory(){

       mFeedFrameQueue.clear()
        mRecognizeDataQueue.clear()
        // The loops check this flag to exit. The engine is released only once its init and both
        // loops are done with it.
        isActive = false
        runBlocking {
            jobInit.join()
            jobFace.cancelAndJoin()
        }
        faceEngine.unInit()

    }
    /**
     * Turns a picture path into a feature string through FaceDatabaseManage; a null path is
     * replaced rather than passed on.
     */
    fun picToData(image :String?) :String{

      return  FaceDatabaseManage.extractFeaturePic(image ?: "")

    }
}
