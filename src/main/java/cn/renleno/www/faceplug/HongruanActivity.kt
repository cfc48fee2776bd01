/*
 * Shows the camera preview inside the farme layout and feeds each preview frame to
 * FaceHrRepository for face work. onCreate finds the layout and then runs init, which opens the
 * camera, registers this activity for preview frames, adds a FacePreviewView and starts the
 * repository with two listeners. One listener draws the reported face rect on the preview view,
 * and the other logs recognition results. When the preview view supplies a surface,
 * startCameraSurface attaches it and starts the preview. Frames then flow through onPreviewFrame
 * into the repository until onDestroy releases both the camera and the repository.
 */
package cn.renleno.www.faceplug

import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.widget.LinearLayout
import android.widget.TextView

import cn.renleno.www.common.camera.CameraHelper
import cn.renleno.www.common.camera.FacePreviewView
import cn.renleno.www.common.camera.faceview.DrawHelper
import cn.renleno.www.common.camera.faceview.DrawInfo
import cn.renleno.www.common.camera.faceview.ICameraContrl
import cn.renleno.www.faceplug.service.FaceHrRepository

class HongruanActivity : AppCompatActivity(), ICameraContrl, Camera.PreviewCallback {
    /**
     * Stays false until the first preview starts, so later surface callbacks take the reset path.
     */
    var isStartPreview: Boolean = false
    lateinit var cameraHelper: CameraHelper
    /**
     * Holds the latest frame; reading it before the first frame arrives throws.
     */
    lateinit var mdata: ByteArray
    lateinit var repository: FaceHrRepository
    lateinit var btnadd:TextView
    val context: HongruanActivity by lazy { this }

    lateinit var linearLayout: LinearLayout
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_hongruan)
        linearLayout = findViewById<LinearLayout>(R.id.farme)
        // init must run after linearLayout is set, because it adds the preview view to it.
        init()

    }

    fun init() {
        cameraHelper = CameraHelper(this)
        // If opening fails, no preview size or frame callback is set, but the preview view is
        // still added.
        if (cameraHelper.openCamera()) {
            cameraHelper.getFuturePreviewSize()
            cameraHelper.setCameraPreviewCallback(this)
        }
        facePreviewView = FacePreviewView(this)
        facePreviewView.setICameraContrl(this)

        linearLayout.addView(facePreviewView)
        repository = FaceHrRepository(this)
        // Each callback draws one DrawInfo built from it.rect, using a DrawHelper with fixed
        // arguments and the current camera id.
        repository.setdeleListener {
            val list: MutableList<DrawInfo> = ArrayList()
            val drawHelper = DrawHelper(640, 480, 100, 100, 0, cameraHelper.getCurrentCameraID(), true, false)
            list.add(DrawInfo(it.rect, 0, 0, 0, null))
            facePreviewView.drawRect(0, drawHelper, list)
        }
        // Recognition results are only logged, with code and similarity.
        repository.setrecoListener {
            Log.e("recognize", "r: " + it.code + " s: " + it.similarity)
        }
        // Both listeners are registered before the face thread starts.
        repository.startFaceThread()
        btnadd = findViewById<TextView>(R.id.addbtn)
        btnadd.setOnClickListener({ setOnclick() })
    }

    override fun onDestroy() {
        // The camera and the face loops live as long as the screen.
        cameraHelper.onDestory()
        repository.onDestory()
        super.onDestroy()
    }

    fun setOnclick() {
        // Each tap passes the same fixed image path to picToData.
        repository.picToData("/mnt/sdcard/12345678.jpg")
    }

    lateinit var facePreviewView: FacePreviewView
    override fun stopCameraSurface() {
        TODO("Not yet implemented")
    }
    override fun startCameraSurface(surfaceTexture: SurfaceTexture?) {

        if (cameraHelper != null && surfaceTexture != null) {
            try {
                // openCamera is called again on every surface start.
                cameraHelper.openCamera()
                cameraHelper.setCameraPreviewDisplay(surfaceTexture)
                // The first surface start begins the preview, and later ones reset the camera and
                // restart it.
                if (!isStartPreview) {
                    cameraHelper.startCameraPreview()
                    isStartPreview = true
                } else {
                    cameraHelper.resetCamera()
                    cameraHelper.startCameraPreview()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }


    }

    override fun onPreviewFrame(byteArray: ByteArray?, camera: Camera?) {
        // The frame is kept in mdata and forwarded to the repository.
        mdata = byteArray!!
        repository.setCameraData(byteArray)
    }
}
