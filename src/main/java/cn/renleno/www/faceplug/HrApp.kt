/*
 * Sets up Log4 at process start, first with this application, then with configMoreLog4.
 */
package cn.renleno.www.faceplug

import android.app.Application

import cn.renleno.www.common.log4.Log4

class HrApp : Application(){
    override fun onCreate() {
        super.onCreate()
        Log4.config(this)
        Log4.configMoreLog4()

    }
}
