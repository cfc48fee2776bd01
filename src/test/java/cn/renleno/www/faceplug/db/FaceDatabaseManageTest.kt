/*
 * Syncs twice through FaceDatabaseManage's JSON entry point and checks the answer, the stored rows
 * and the in-memory list against each other.
 */
package cn.renleno.www.faceplug.db

import cn.renleno.www.common.util.GSONHelper
import cn.renleno.www.faceplug.model.FaceInfoModel
import cn.renleno.www.faceplug.model.FaceModel
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FaceDatabaseManageTest {

    /**
     * Sends the faces as a JSON array and keeps only the faceIds that batchInsertFace reports as
     * added.
     */
    private fun sync(vararg faces: FaceInfoModel) =
        FaceDatabaseManage.batchInsertFace(GSONHelper.gson.toJson(faces)).map { it.faceId }

    @Test
    fun batchInsertStoresAllFirstThenAddsNewKeepsListedAndDeletesTheRest() {
        FaceDatabaseManage.initData(RuntimeEnvironment.getApplication())

        assertEquals(listOf("1", "2"), sync(FaceInfoModel("0a0b", "1", ""), FaceInfoModel("0c", "2", "")))
        // 1 is kept by its token, 3 has none and is new, 2 is no longer listed.
        assertEquals(listOf("3"), sync(FaceInfoModel("ffff", "1", "1"), FaceInfoModel("7f80", "3", "")))

        @Suppress("UNCHECKED_CAST")
        val stored = (FaceDatabaseManage.getFacelist() as List<FaceModel>).sortedBy { it.serverId }
        assertEquals(listOf("1", "3"), stored.map { it.serverId })
        // Features are hex: "0a0b" is stored as bytes 10 and 11, and face 1 keeps this first
        // feature rather than the later "ffff".
        assertArrayEquals(byteArrayOf(10, 11), stored[0].feature)
        // "7f80" gives 127 and -128, since a hex byte above 7f wraps to a negative Byte.
        assertArrayEquals(byteArrayOf(127, -128), stored[1].feature)
        // mFaceList, the in-memory copy, must hold the same ids as the store, in any order.
        assertEquals(listOf("1", "3"), FaceDatabaseManage.mFaceList.map { it.serverId }.sorted())
    }
}
