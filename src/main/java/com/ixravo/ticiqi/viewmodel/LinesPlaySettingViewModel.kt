/*
 * Holds the playback and display settings for lines, such as pause state, text size, colours,
 * highlight and image mode. The LiveData fields can be observed. playVelocity and delayPlay are
 * plain vars, so changing them tells no observer.
 */
package com.ixravo.ticiqi.viewmodel

import android.graphics.Color
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/**
 * The default colours are opaque white text on an opaque near-black background.
 */
class LinesPlaySettingViewModel : ViewModel() {

    /**
     * 播放状态
     */
    val isPause = MutableLiveData(true)

    /**
     * 字体大小
     */
    val textSize = MutableLiveData(25)

    /**
     * 播放速度
     */
    var playVelocity = 20

    /**
     * 字体颜色
     */
    val textColor = MutableLiveData(Color.parseColor("#FFFFFFFF"))

    /**
     * 背景颜色
     */
    val backgroundColor = MutableLiveData(Color.parseColor("#FF111111"))

    /**
     * 延时播放
     */
    var delayPlay = 3

    /**
     * 图片化
     */
    var isImage = MutableLiveData(false)

    /**
     * 高亮
     */
    val isHighlight = MutableLiveData(false)

    /**
     * 高亮区域
     */
    val highlightArea = MutableLiveData(0.3f)

    /**
     * 未高亮文字透明度
     */
    val notHighlightAlpha = MutableLiveData(0.3f)
}
