/*
 * Settings screen that wires each row to an action: the agreement and privacy pages, a permission
 * dialog, account cancellation and the about screen. Cancellation reads the current user id, asks
 * for confirmation, then in lifecycleScope shows a loader, calls the view model's logout, and
 * clears the local account only when that call reports success.
 */
package com.ixravo.ticiqi.ui.activity

import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.norritra.sign.AccountManager
import com.norritra.sign.viewmodel.SignViewModel
import com.ixravo.ticiqi.R
import com.ixravo.ticiqi.dialog.OpenPermissionDialog
import com.xyzz.myutils.loadingdialog.ILoadingDialog
import com.xyzz.myutils.loadingdialog.LoadingDialogManager
import com.xyzz.myutils.show.toast
import com.xyzz.myutils.ui.AgreementContentActivity
import com.xyzz.myutils.ui.WebViewActivity
import kotlinx.coroutines.launch

class SettingActivity : AppCompatActivity(R.layout.activity_setting) {
    /**
     * Built lazily, so the dialog is only created the first time the permission row is tapped.
     */
    private val checkPermissionDialog by lazy {
        OpenPermissionDialog(this)
    }

    /**
     * Scoped to this activity through ViewModelProvider, so the same instance survives
     * configuration changes.
     */
    private val signViewModel by lazy {
        ViewModelProvider(this)[SignViewModel::class.java]
    }
    private val loadingDialog: ILoadingDialog by lazy {
        LoadingDialogManager.createLoadingDialog().create(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<FrameLayout>(R.id.userAgreement).setOnClickListener {
            AgreementContentActivity.startAgreementActivity(this)
        }
        findViewById<FrameLayout>(R.id.privacyPolicy).setOnClickListener {
            WebViewActivity.goToPrivacyPolicy(this)
        }
        findViewById<FrameLayout>(R.id.permissionSet).setOnClickListener {
            checkPermissionDialog.show()
        }
        findViewById<FrameLayout>(R.id.logOut).setOnClickListener {
            val userId = AccountManager.getUserId()
            // A null id means no signed-in user, so a "not logged in" toast is shown and no
            // confirmation dialog opens.
            if (userId == null) {
                toast("您还未登录")
                return@setOnClickListener
            }

            AlertDialog.Builder(this)
                .setTitle("注销账号")
                .setMessage("确定要注销账号吗？注销后将无法恢复")
                .setPositiveButton("确定") { _, _ ->
                    lifecycleScope.launch {
                        loadingDialog.show()
                        // Runs inside the coroutine launched on lifecycleScope. isSuccess() on the
                        // result decides whether the local account is cleared.
                        val isSuccess = signViewModel.logout(userId).isSuccess()
                        if (isSuccess) {
                            // The local session is cleared only after a successful result, so a
                            // failed call leaves the user signed in.
                            AccountManager.logout()
                            toast("注销成功")
                        } else {
                            toast("注销失败")
                        }
                        // Reached after either branch, so the loader is hidden whether
                        // cancellation succeeded or failed.
                        loadingDialog.dismiss()
                    }

                }
                .setNegativeButton("取消") { _, _ ->

                }
                .show()

        }
        findViewById<FrameLayout>(R.id.aboutUs).setOnClickListener {
            startActivity(Intent(this, AboutActivity::class.java))
        }
    }
}
