/*
 * Keeps a local SQLite table of face feature records in step with a JSON list, and extracts face
 * features from image files with the ArcSoft face engine. initData must run before any other call:
 * it opens the writable database that every query uses, fills the mFaceList cache and starts the
 * engine. batchInsertFace parses the list, inserts the entries that have no token, deletes stored
 * rows whose token is absent from the list, then reloads the cache. getFacelist turns each row's
 * hex feature back into bytes. extractFeaturePic goes the other way, encoding a freshly extracted
 * feature as hex inside a JSON result.
 */
package cn.renleno.www.faceplug.db

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.graphics.BitmapFactory
import android.text.TextUtils

import cn.renleno.www.common.model.ExtractFeatureResult
import cn.renleno.www.common.util.BytesHexStrTranslate
import cn.renleno.www.common.util.GSONHelper
import cn.renleno.www.faceplug.model.FaceInfoModel
import cn.renleno.www.faceplug.model.FaceModel
import cn.renleno.www.faceplug.util.DB_VERSION
import cn.renleno.www.faceplug.util.ImageUtil
import cn.renleno.www.faceplug.util.PERSONNEL_INFO_SYN_DATA
import cn.renleno.www.faceplug.util.TABLE_PERSONNEL_NAME

import com.arcsoft.face.ErrorInfo
import com.arcsoft.face.FaceEngine
import com.arcsoft.face.FaceFeature
import com.arcsoft.face.FaceInfo
import com.google.gson.reflect.TypeToken

import java.io.File

object FaceDatabaseManage {

    var faceEngine: FaceEngine
    private var dbHelper: FaceDatabaseHelper? = null
    private lateinit var db: SQLiteDatabase
    /**
     * In-memory copy of getFacelist's result; it is current only after faceRefresh, which initData
     * and batchInsertFace call after their changes.
     */
    lateinit var mFaceList: java.util.ArrayList<FaceModel>
    private lateinit var mContext:Context

    init {
        faceEngine = FaceEngine()
    }

    fun initData(context:Context) {
        this.mContext = context
        dbHelper = FaceDatabaseHelper(context, PERSONNEL_INFO_SYN_DATA, null, DB_VERSION)
        // db is lateinit, so any database method called before this line throws.
        db = dbHelper!!.writableDatabase
        faceRefresh()
        // detect mode, orientation priority, scale, max face count, feature mask
        faceEngine.init(
            mContext,
            0L,
            1,
            16,
            20,
            61
        )
    }

    fun faceRefresh(){
        // The cast holds because getFacelist always builds an ArrayList, even when its query
        // fails.
        mFaceList = getFacelist() as ArrayList<FaceModel>
    }

    /**
     * Stores the faces from the given JSON list and removes stored faces that are no longer in it.
     */
    fun batchInsertFace(json:String): MutableList<FaceInfoModel> {
        val uFaceInfoList=ArrayList<FaceInfoModel>()

        try {
            val archives = GSONHelper.gson.fromJson<List<FaceInfoModel>>(
                json,
                object : TypeToken<List<FaceInfoModel>>() {}.type
            )
            val faceArchives = getFacelist()
            // When the table holds no face, every entry is inserted as is and the whole list is
            // returned; otherwise only the newly inserted entries are returned.
            if (faceArchives.isEmpty()) {
                addFace(archives)
                faceRefresh()
                return archives.toMutableList()
            } else {
                // only faces without a token are new
                for (face in archives) {
                    if (TextUtils.isEmpty(face.token)) {
                        uFaceInfoList.add(face)
                    }
                }
                // addFace sets token to faceId on these same objects, which also sit in archives,
                // so batchDelFace below sees the new faces as present and keeps them; swapping the
                // two calls would delete them again.
                addFace(uFaceInfoList)
                batchDelFace(archives)
                faceRefresh()
            }
        } catch (e: Exception) {
        }
        // After a parse or database exception the list holds whatever was gathered before the
        // failure, often nothing.
        return uFaceInfoList

    }

    /**
     * Deletes the stored faces whose token is not in the given list.
     */
    private fun batchDelFace(arciface:List<FaceInfoModel>){
        // Starts with every stored face and drops each one whose token matches an incoming token;
        // what is left is deleted. Example: stored tokens A, B, C and incoming A, C leave only B
        // to delete.
        val faceModels = getFacelist() as ArrayList<FaceModel>
        val iterator = faceModels.iterator()
        while (iterator.hasNext()) {
            val token = iterator.next().token
            for (model in arciface) {
                if (model.token.equals(token)) iterator.remove()
            }
        }
        delFace(faceModels)
    }

    /**
     * All inserts share one transaction; if any throws, setTransactionSuccessful is skipped,
     * endTransaction rolls back the whole batch and the exception is swallowed.
     */
    fun addFace(infoModels:List<FaceInfoModel>){
        db.beginTransaction()
        try {
            for (faceInfoModel in infoModels) {
                val values = ContentValues()
                // serverId and token both take faceId, so a row written here has a token equal to
                // its serverId.
                values.put("serverId", faceInfoModel.faceId)
                values.put("feature", faceInfoModel.featureData)
                values.put("token", faceInfoModel.faceId)
                faceInfoModel.token=faceInfoModel.faceId
                // CONFLICT_REPLACE replaces an existing row that would violate a unique constraint
                // instead of failing the insert.
                db.insertWithOnConflict(
                    TABLE_PERSONNEL_NAME,
                    null,
                    values,
                    SQLiteDatabase.CONFLICT_REPLACE
                )
            }
            db.setTransactionSuccessful()
        } catch (e: Exception) {
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Deletes by serverId inside one transaction, so a failure rolls back every delete in the
     * batch.
     */
    fun delFace(infoModels:List<FaceModel>){
        db.beginTransaction()
        try {
            for (faceModel in infoModels) {
                val sql = "DELETE FROM faceinfo WHERE serverId=?;"
                db.execSQL(sql, arrayOf<Any>(faceModel.serverId))
            }
            db.setTransactionSuccessful()
        } catch (e: Exception) {
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Reads all stored faces that have a feature.
     */
    fun getFacelist():List<Any>{
        val list = ArrayList<Any>()
        var cursor: Cursor? = null
        try {
            // Rows with an empty feature are skipped, and so are rows whose feature is NULL, since
            // the comparison then yields NULL, which WHERE treats as false.
            cursor =
                db.rawQuery(
                    "SELECT * FROM faceinfo WHERE NOT feature = '';",
                    null
                )
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    val serverId = cursor.getString(cursor.getColumnIndex("serverId"))
                    val feature = cursor.getString(cursor.getColumnIndex("feature"))
                    val token = cursor.getString(cursor.getColumnIndex("token"))
                    // Features are stored as hex strings and decoded here into the byte array that
                    // FaceModel carries.
                    val featureBytes = BytesHexStrTranslate.HextoBytes(feature)
                    list.add(FaceModel(serverId, featureBytes, token))
                } while (cursor.moveToNext())
            }
        } catch (e: java.lang.Exception) {
        } finally {
            // On a read error the rows read so far are still returned, and the cursor is closed
            // either way.
            cursor?.close()
        }
        return list
    }


    /**
     * Extracts the face feature of the first face in the image as a JSON result.
     */
    fun extractFeaturePic(imagePath: String): String {
        // Locks the whole object so two threads never run detection and extraction on the shared
        // engine at the same time.
        synchronized(this) {
            if (File(imagePath).exists()) {
                // A plain empty string, not JSON, is returned when the file cannot be decoded or
                // aligned.
                val bitmapOrigin = BitmapFactory.decodeFile(imagePath) ?: return ""
                val bitmap = ImageUtil.alignBitmapForNv21(bitmapOrigin) ?: return ""
                // NV21 bytes come from the aligned bitmap, and its width and height, not the
                // original's, are passed to both engine calls.
                val nv21 = ImageUtil.bitmapToNv21(bitmap, bitmap.width, bitmap.height)
                val faceInfoList = ArrayList<FaceInfo>()
                val code = faceEngine.detectFaces(
                    nv21,
                    bitmap.width, bitmap.height, FaceEngine.CP_PAF_NV21, faceInfoList
                )
                // Only the first detected face is used; a failed detection or an image with no
                // face yields JSON with the detection code and an empty feature.
                return if (code == ErrorInfo.MOK && faceInfoList.isNotEmpty()) {
                    val faceFeature = FaceFeature()
                    val result = faceEngine.extractFaceFeature(
                        nv21,
                        bitmap.width,
                        bitmap.height,
                        FaceEngine.CP_PAF_NV21,
                        faceInfoList[0],
                        faceFeature
                    )
                    // This JSON carries the extraction error code rather than the detection code.
                    if (result != ErrorInfo.MOK) {
                        return GSONHelper.gson.toJson(
                            ExtractFeatureResult(
                                result,
                                "\u5931\u8d25",
                                ""
                            )
                        )
                    }

                    val resultByte = faceFeature.featureData
                    val resultStr = BytesHexStrTranslate.bytesToHexUsingFormat(resultByte)
                    // On success code is the detection code, which here equals MOK.
                    GSONHelper.gson.toJson(
                        ExtractFeatureResult(
                            code,
                            "\u6210\u529f",
                            resultStr
                        )
                    )
                } else {
                    GSONHelper.gson.toJson(
                        ExtractFeatureResult(
                            code,
                            "\u5931\u8d25",
                            ""
                        )
                    )

                }

            }
        }
        // Reached only when the file does not exist.
        return ""
    }
}
