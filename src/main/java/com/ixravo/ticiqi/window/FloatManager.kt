/*
 * Keeps a stack of the floating views it has added to the system WindowManager, with the newest on
 * top. Push adds a view and records it only if the add succeeds, pop and remove take views off,
 * and update sends a view's current position and size again. The WindowManager is looked up
 * lazily, and a call returns without doing anything when it is unavailable. Window errors are
 * caught and logged instead of being thrown.
 */
package com.ixravo.ticiqi.window

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.WindowManager
import com.xyzz.myutils.show.iLog
import com.xyzz.myutils.utils.MyUtils
import java.util.Stack

/**
 * 悬浮窗口管理
 */
object FloatManager {

    internal val context: Application = MyUtils.application
    private val windowManager by lazy {
        context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
    }
    private val viewStack = Stack<FloatView>()

    // 获取权限的 Intent
    fun getOpenOverlayPermission(): Intent? {
        return Intent(
            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            Uri.parse("package:" + context.packageName)
        )
    }

    // 是否有权限
    fun isOverlayPermission(): Boolean {
        // Settings.canDrawOverlays exists only from API 23, so older versions are treated as
        // permitted.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) Settings.canDrawOverlays(context)
        else true
    }

    // 移除所有悬浮窗
    fun removeAll() {
        while (true) {
            if (viewStack.isEmpty()) return
            try {
                viewStack.pop().removeFromWindowsManager(windowManager ?: return)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }


    // 加入一个浮窗,很显然先进来的浮窗会被后进来的覆盖
    fun pushFloatView(view: FloatView) {
        try {
            windowManager?.apply {
                // A view whose add fails is not pushed, so the stack holds only views that were
                // accepted by the window manager.
                if (view.addToWindowsManager(this)) {
                    viewStack.push(view)
                }
            } ?: return
        } catch (e: Exception) {
            this@FloatManager.iLog("添加失败")
            e.printStackTrace()
        }
    }


    // 移出一个浮窗,自动移出栈顶元素,并把下一个元素更新出来
    fun popFloatView() {
        if (viewStack.empty()) return
        try {
            val view = viewStack.pop()
            view.removeFromWindowsManager(windowManager ?: return)
            if (!viewStack.empty()) {
                updateFloatView(viewStack.peek())
            }
        } catch (e: Exception) {
            this@FloatManager.iLog("移除失败")
            e.printStackTrace()
        }
    }

    // 移出一个浮窗,可能不是栈顶元素
    fun removeView(view: FloatView) {
        try {
            windowManager?.apply {
                view.removeFromWindowsManager(this)
                viewStack.remove(view)
            } ?: return
        } catch (e: Exception) {
            this@FloatManager.iLog("移除失败")
            e.printStackTrace()
        }
    }

    // 更新悬浮窗
    fun updateFloatView(view: FloatView) {
        val params = view.updateParams()
        try {
            // updateViewLayout throws when the view is not currently added, for example a view
            // that was never pushed. That error is logged here instead of being passed on.
            windowManager?.updateViewLayout(view, params)
        } catch (e: Exception) {
            this@FloatManager.iLog(e.stackTraceToString())
        }
    }

    // 获取窗口栈内所有窗口
    fun getAllView(): List<FloatView> {
        // Returns a copy, so callers can iterate over it while views are pushed or popped.
        return viewStack.toList()
    }

}
