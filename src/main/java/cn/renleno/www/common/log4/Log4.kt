/*
 * Sets up log4j in two calls that must run in this order: config picks the file and the level, and
 * configMoreLog4 adds patterns and rollover, then applies them. logger.e then writes an error
 * under the logger named by the tag.
 */
package cn.renleno.www.common.log4

import android.content.Context

import de.mindpipe.android.logging.log4j.LogConfigurator

import org.apache.log4j.Level
import org.apache.log4j.Logger

import java.io.File

/**
 * log4j for the app: config names the log file in the app's own storage, configMoreLog4 sets the
 * appenders up, so that every message given to logger reaches logcat and that file.
 */
object Log4 {
    private val configurator = LogConfigurator()

    fun config(context: Context) {
        configurator.fileName = File(context.filesDir, "face.log").path
        configurator.rootLevel = Level.ALL
    }

    fun configMoreLog4() {
        configurator.filePattern = "%d{yyyy-MM-dd HH:mm:ss} %-5p [%c] %m%n"
        configurator.logCatPattern = "%m"
        // Rolls over at 5 MiB (5,242,880 bytes) and keeps five old files.
        configurator.maxFileSize = 5L * 1024 * 1024
        configurator.maxBackupSize = 5
        configurator.configure()
    }

    object logger {
        fun e(tag: String, msg: String) {
            Logger.getLogger(tag).error(msg)
        }
    }
}
