/*
 * The splash screen shows the agreement dialog and does its setup only in the callback passed to
 * AgreementDialog.showDialog. That setup starts Umeng statistics, then refreshes account info and
 * requests a Baidu OCR access token inside lifecycleScope. After two seconds it opens HomeActivity
 * and finishes itself. Because the coroutine belongs to lifecycleScope, it is cancelled if the
 * activity is destroyed before it completes.
 */
package com.ixravo.ticiqi

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.baidu.ocr.sdk.OCR
import com.baidu.ocr.sdk.OnResultListener
import com.baidu.ocr.sdk.exception.OCRError
import com.baidu.ocr.sdk.model.AccessToken
import com.norritra.sign.AccountManager
import com.ixravo.ticiqi.ui.activity.HomeActivity
import com.umeng.commonsdk.UMConfigure
import com.xyzz.myutils.AgreementDialog
import com.xyzz.myutils.BaseConstant
import com.xyzz.myutils.show.iLog

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

//闪屏页
class SplashActivity : AppCompatActivity(R.layout.activity_splash) {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        AgreementDialog.showDialog(this) {
            //启动统计
            UMConfigure.init(this, "YOUR_UMENG_APP_KEY", BaseConstant.CHANNEL, UMConfigure.DEVICE_TYPE_PHONE, null)
            // The OCR token request is asynchronous, and its listener only logs. Navigation
            // therefore never waits for OCR to succeed or fail.
            lifecycleScope.launch {
                AccountManager.refreshInfo()
                //百度OCR初始化
                OCR.getInstance(application).initAccessToken(object : OnResultListener<AccessToken> {
                    override fun onResult(result: AccessToken?) {
                        iLog("文字识别初始化成功")
                    }

                    override fun onError(error: OCRError?) {
                        iLog("文字识别初始化失败,errorCode:${error?.errorCode},msg:${error?.message}")
                    }
                }, application)

                // This fixed 2000 ms pause keeps the splash visible and does not depend on the OCR
                // callback finishing.
                delay(2000)
                startActivity(Intent(this@SplashActivity, HomeActivity::class.java))
                // Finishing removes the splash from the back stack, so pressing back on the home
                // screen does not return here.
                finish()
            }
        }
    }
}
