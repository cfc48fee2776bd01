package cn.renleno.www.faceplug.service

import android.graphics.Rect

/**
 * FaceRecoPerson
 * @property code Int 人员代码
 * @property faceRect Rect
 * @property similarity Float
 * @property faceId String
 */
data class FaceRecoPerson(
    var code: Int,
    var faceRect: Rect,
    var similarity: Float = 0f,
    var faceId: String
)
