/*
 * Initializes the shared utility library, calls Umeng's preInit with the app key and channel, and
 * initializes the account manager when the application process is created.
 */
package com.ixravo.ticiqi

import android.app.Application

import com.norritra.sign.AccountManager
import com.umeng.commonsdk.UMConfigure
import com.xyzz.myutils.BaseConstant
import com.xyzz.myutils.utils.MyUtils

class AppApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        MyUtils.init(this)
        //启动统计
        UMConfigure.preInit(this, "YOUR_UMENG_APP_KEY", BaseConstant.CHANNEL)
        AccountManager.init(this)
    }

}
