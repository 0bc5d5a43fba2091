/*
 * Holds one teleprompter script entry: an id, a title, the body text and a tacitly flag, with a
 * shared built-in example entry whose flag is 1.
 */
package com.ixravo.ticiqi.bean

class TiciBean:TreeBean() {
    companion object {
        /**
         * Shared single instance built once; its id stays 0 and only its flag marks it as the
         * example.
         */
        val examples = TiciBean().apply {
            tacitly = 1
            title = "如何使用提词器"
            text = "首先点击底部中间的“加号”按钮创建台词受拍摄视频时的文案优创建成功后点击文本底部的悬浮窗模式或拍摄模式。\n" +
                    "悬浮窗模式为置顶的台词窗口，口以搭配任意拍摄软件使用。在悬浮窗的设置中，可以调整字体颜色、大小、滚动速度，可以任意调整悬浮窗大小，切换横屏拍摄拍摄模式时直接进入拍摄页面，在拍摄页面可以设置字体大小、滚动速度、调节台词区域，设置拍摄视频比例。更重要的是拍摄支持自动美颜，美颜效果有强大的技术支持。如果你没有固定好用的视频拍摄工具，可以选择拍摄模式，体验更佳。好了，快去创建您的第一条内容，体验一下效果吧!"
        }

    }

    var id:Int = 0
    var tacitly: Int = 0
    var title: String? = null
    var text:String = ""

    /**
     * True only when tacitly is exactly 1, as set on the example instance.
     */
    val isExamples: Boolean get() = tacitly == 1
}
