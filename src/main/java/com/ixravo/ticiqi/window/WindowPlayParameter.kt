/*
 * Holds the playback settings shared by the window code. Most are LiveData so observers see
 * changes, but playVelocity and delayPlay are plain fields that notify no one.
 */
package com.ixravo.ticiqi.window

import android.graphics.Color

import androidx.lifecycle.MutableLiveData

import com.ixravo.ticiqi.bean.TiciBean

class WindowPlayParameter {
    val isPause = MutableLiveData(true)
    val textSize = MutableLiveData(25)
    var playVelocity = 20
    val textColor = MutableLiveData(Color.parseColor("#FFFFFFFF"))
    var delayPlay = 3
    val backgroundAlpha = MutableLiveData(0.6f)
    val readArea = MutableLiveData(0f)
    val simpleModel = MutableLiveData(false)
    val currentPlayLines = MutableLiveData<TiciBean?>()

}
