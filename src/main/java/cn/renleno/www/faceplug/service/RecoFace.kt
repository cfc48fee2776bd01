/*
 * Pairs an ArcSoft FaceInfo with image bytes; generated equals compares the array by reference.
 */
package cn.renleno.www.faceplug.service

import com.arcsoft.face.FaceInfo

data class RecoFace(
    var faceinfo: FaceInfo,//人脸信息
    var data: ByteArray //人脸的Bitmap信息
)
