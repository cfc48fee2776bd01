/*
 * Carries a detection result code and an optional face rectangle that defaults to null.
 */
package cn.renleno.www.faceplug.service

import android.graphics.Rect

data class DetectionFace(var code:Int ,var rect:Rect? = null)
