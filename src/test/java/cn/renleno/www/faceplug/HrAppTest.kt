/*
 * Checks that app start configures logging so that one logInfo call reaches logcat, under the tag
 * msg, and also face.log in the app's files directory.
 */
package cn.renleno.www.faceplug

import cn.renleno.www.common.util.logInfo
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class HrAppTest {

    @Test
    fun appStartConfiguresLog4SoLogInfoReachesLogcatAndTheLogFile() {
        val app = RuntimeEnvironment.getApplication()
        // Robolectric builds the application class the manifest names, so this fails unless the
        // manifest names HrApp.
        assertTrue(app is HrApp)

        logInfo("face engine ready")

        assertTrue(ShadowLog.getLogsForTag("msg").any { it.msg == "face engine ready" })
        assertTrue(File(app.filesDir, "face.log").readText().contains("face engine ready"))
    }
}
