/*
 * Fills the about screen from this app's own package data: the version name comes from the
 * PackageManager record for packageName, and the label and icon from applicationInfo, all read
 * once in onCreate.
 */
package com.ixravo.ticiqi.ui.activity

import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.ixravo.ticiqi.R

class AboutActivity : AppCompatActivity(R.layout.activity_about) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val packInfo = packageManager.getPackageInfo(
            packageName,
            PackageManager.GET_META_DATA
        )
        // If the manifest sets no versionName this is null, and the TextView then shows empty
        // text.
        findViewById<TextView>(R.id.version).text = packInfo.versionName
        findViewById<TextView>(R.id.appName).text =
            applicationInfo.loadLabel(packageManager)
        findViewById<ImageView>(R.id.iv_icon).setImageDrawable(
            applicationInfo.loadIcon(packageManager)
        )
    }
}
