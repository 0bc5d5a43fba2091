/*
 * A RecyclerView adapter shows a flat list of TreeBean items, each either a TiciBean text card or
 * a DirBean folder row, chosen by runtime type. When no user is logged in, the shared example
 * TiciBean is placed at index 0 on construction and on each setData call unless suppressed. Clicks
 * are forwarded to nullable callback properties the caller assigns. Example items go to
 * examplesItem instead of itemAction.
 */
package com.ixravo.ticiqi.adapter

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.norritra.sign.AccountManager
import com.ixravo.ticiqi.R
import com.ixravo.ticiqi.bean.DirBean
import com.ixravo.ticiqi.bean.TiciBean
import com.ixravo.ticiqi.bean.TreeBean
import com.xyzz.myutils.base.BaseViewHolder

class TiciAdapter : RecyclerView.Adapter<BaseViewHolder>() {
    /**
     * This is the backing list. Every notify call uses indices into it, and the example entry
     * counts as index 0 when present.
     */
    private val data: ArrayList<TreeBean> = arrayListOf()

    /**
     * Seeding here lets a logged-out user see the example before any setData call.
     */
    init {
        //添加示例词
        if (AccountManager.user == null) {
            data.add(TiciBean.examples)
        }
    }

    /**
     * Replaces the whole list and redraws everything without item animations. Passing
     * isAddExamples=false leaves the example out even when logged out.
     */
    fun setData(list: List<TreeBean>, isAddExamples: Boolean = true) {
        data.clear()
        if (isAddExamples && AccountManager.user == null) {
            data.add(TiciBean.examples)
        }
        data.addAll(list)
        notifyDataSetChanged()
    }

    /**
     * Finds the item by equality and removes only the first match; a missing item is ignored.
     * Example: removing a from [ex, a, b] finds index 1, then calls notifyItemRemoved(1).
     */
    fun removeItem(treeBean: TreeBean) {
        val indexOf = data.indexOf(treeBean)
        if (indexOf >= 0) {
            data.removeAt(indexOf)
            notifyItemRemoved(indexOf)
        }
    }

    /**
     * Resolves the bean's current index so callers need not track positions. It does nothing if
     * the bean is absent.
     */
    fun notifyItemChanged(treeBean: TreeBean) {
        val indexOf = data.indexOf(treeBean)
        if (indexOf >= 0)
            notifyItemChanged(indexOf)
    }

    /**
     * Any TreeBean subtype other than DirBean falls back to the text-card type.
     */
    override fun getItemViewType(position: Int): Int {
        return when (data[position]) {
            is TiciBean -> ITEM_TYPE_TICI
            is DirBean -> ITEM_TYPE_DIR
            else -> ITEM_TYPE_TICI
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        val inflate = if (viewType == ITEM_TYPE_DIR) {
            LayoutInflater.from(parent.context).inflate(R.layout.item_tici_dir, parent, false)
        } else {
            LayoutInflater.from(parent.context).inflate(R.layout.item_tici, parent, false)
        }
        return BaseViewHolder(inflate)
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {

        val data = data[position]
        // This lookup happens before the type switch, so both item_tici and item_tici_dir must
        // contain ticiSetting.
        val ticiSetting = holder.getView<View>(R.id.ticiSetting)
        when (data) {
            is TiciBean -> {
                val ticiTitle = holder.getView<TextView>(R.id.ticiTitle)
                val ticiContent = holder.getView<TextView>(R.id.ticiContent)
                val windowItem = holder.getView<View>(R.id.windowItem)
                val ticiItem = holder.getView<View>(R.id.ticiItem)
                val takeItem = holder.getView<View>(R.id.takeItem)
                ticiTitle.text = data.title ?: "无标题"
                // The example item shows fixed guidance text instead of its own text.
                ticiContent.text = if (data.isExamples) {
                    "创建或导入文本，之后点击文本，开启悬浮窗权限，点击查看详情>>"
                } else data.text

                // Colors are set in both branches because a recycled holder keeps whatever colors
                // it had last.
                if (data.isExamples) {
                    ticiTitle.setTextColor(Color.parseColor("#FF2CB848"))
                    ticiContent.setTextColor(Color.parseColor("#B32CB848"))
                } else {
                    ticiTitle.setTextColor(Color.parseColor("#FF111111"))
                    ticiContent.setTextColor(Color.parseColor("#FF616161"))
                }


                // Listeners are reattached on every bind so they capture the bean now shown, not
                // one from a recycled position.
                windowItem.setOnClickListener {
                    windowAction?.invoke(data)
                }

                ticiItem.setOnClickListener {
                    ticiAction?.invoke(data)
                }

                takeItem.setOnClickListener {
                    takeAction?.invoke(data)
                }
            }
            is DirBean -> {
                val dirTitle = holder.getView<TextView>(R.id.dirTitle)
                val dirTime = holder.getView<TextView>(R.id.dirTime)
                dirTitle.text = data.name
                val time = data.time
                // The time is shown without its last three characters. A null value or one of
                // three characters or fewer hides the view. Example: a 19-character value shows
                // its first 16 characters.
                if (time.isNullOrEmpty() || time.length <= 3) {
                    dirTime.visibility = View.GONE
                } else {
                    // Visibility is restored explicitly because a recycled row may have been
                    // hidden.
                    dirTime.visibility = View.VISIBLE
                    dirTime.text = time.take(time.length - 3)
                }
            }
        }

        ticiSetting.setOnClickListener {
            settingAction?.invoke(data)
        }
        // A whole-row click on an example TiciBean goes to examplesItem; any other bean, including
        // a DirBean, goes to itemAction.
        holder.itemView.setOnClickListener {
            if (data is TiciBean && data.isExamples) {
                examplesItem?.invoke(data)
            } else {
                itemAction?.invoke(data)
            }
        }
    }

    override fun getItemCount(): Int {
        return data.size
    }

    companion object {
        private const val ITEM_TYPE_TICI = 1
        private const val ITEM_TYPE_DIR = 2
    }

    /**
     * Callbacks are read at click time, so they may be assigned after binding. A null callback
     * makes that click do nothing.
     */
    var windowAction: ((TiciBean) -> Unit)? = null
    var ticiAction: ((TiciBean) -> Unit)? = null
    var takeAction: ((TiciBean) -> Unit)? = null
    var settingAction: ((TreeBean) -> Unit)? = null
    var itemAction: ((TreeBean) -> Unit)? = null
    var examplesItem: ((TreeBean) -> Unit)? = null
}
