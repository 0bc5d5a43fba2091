/*
 * Carries a TiciBean to this activity as a Gson JSON string in the launch intent, and turns it
 * back into a TiciBean the first time ticiBean is read.
 */
package com.ixravo.ticiqi.ui.activity

import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import com.ixravo.ticiqi.bean.TiciBean
import com.google.gson.Gson

class CameraLinesPlayActivity : AppCompatActivity() {

    companion object {
        private const val TICI_DATA_KEY = "tici_data_k"
        fun getIntent(
            context: Context,
            bean: TiciBean? = null
        ): Intent {
            return Intent(
                context, CameraLinesPlayActivity::class.java
            ).apply {
                // Gson writes a null bean as the string "null", so the extra is set even when
                // getIntent is called without a bean.
                putExtra(TICI_DATA_KEY, Gson().toJson(bean))
            }
        }
    }

    private val ticiBean by lazy {
        intent?.getStringExtra(TICI_DATA_KEY)?.let {
            // A "null" JSON string parses back to null, and a missing extra also leaves ticiBean
            // null.
            Gson().fromJson(it, TiciBean::class.java)
        }
    }

}
