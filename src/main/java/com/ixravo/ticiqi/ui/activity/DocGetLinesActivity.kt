/*
 * Gates the other-way entry on the all-files storage permission. If MANAGE_EXTERNAL_STORAGE is
 * already granted, a tap opens OtherWayActivity directly. Otherwise a dialog asks first, and only
 * a fully granted XXPermissions request opens it.
 */
package com.ixravo.ticiqi.ui.activity

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.ixravo.ticiqi.R
import com.hjq.permissions.Permission
import com.hjq.permissions.XXPermissions

class DocGetLinesActivity : AppCompatActivity(R.layout.activity_doc_getlines) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initListener()
    }

    private fun initListener() {
        findViewById<TextView>(R.id.otherWay).setOnClickListener {
            // The check runs on every tap, so a grant or revoke made in system settings in the
            // meantime is picked up.
            if (XXPermissions.isGranted(this, Permission.MANAGE_EXTERNAL_STORAGE)) {
                startActivity(Intent(this, OtherWayActivity::class.java))
            } else {
                AlertDialog.Builder(this)
                    .setTitle("申请权限")
                    .setMessage("使用该功能需要申请存储权限，是否允许申请？")
                    .setPositiveButton("允许") { _, _ ->
                        XXPermissions
                            .with(this)
                            // 申请单个权限
                            .permission(Permission.MANAGE_EXTERNAL_STORAGE)
                            .request { _, allGranted ->
                                if (allGranted) {
                                    startActivity(Intent(this, OtherWayActivity::class.java))
                                }
                            }

                    }
                    .setNegativeButton("不允许") { _, _ ->
                    }
                    .show()
            }
        }
    }
}
