/*
 * Dialog listing directories so a TiciBean can be moved into one of them. setData stores the
 * directory list with an id-0 root entry prepended and clears any prior selection. updateData
 * renders the list into the dirList container, reusing row views and hiding surplus ones. The
 * container's tag holds the selected row view and currentChoiceDir holds its DirBean. The confirm
 * button calls TiciViewModel.moveTici under a loading dialog, toasts the outcome, calls
 * moveSuccess on success and then closes.
 */
package com.ixravo.ticiqi.dialog

import android.app.Dialog
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.activity.ComponentActivity
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.view.get
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope

import com.ixravo.ticiqi.R
import com.ixravo.ticiqi.bean.DirBean
import com.ixravo.ticiqi.bean.TiciBean
import com.ixravo.ticiqi.viewmodel.TiciViewModel
import com.xyzz.myutils.loadingdialog.ILoadingDialog
import com.xyzz.myutils.loadingdialog.LoadingDialogManager
import com.xyzz.myutils.show.toast

import kotlinx.coroutines.launch

class ChoiceDirDialog(val context: ComponentActivity) : Dialog(context) {
    /**
     * Obtained from the host activity's ViewModelProvider, so it is scoped to that activity rather
     * than to this dialog.
     */
    private val ticiViewModel: TiciViewModel by lazy {
        ViewModelProvider(context)[TiciViewModel::class.java]
    }

    private val loadingDialog: ILoadingDialog by lazy {
        LoadingDialogManager.createLoadingDialog().create(context)
    }

    /**
     * Null until setData runs; once set, it includes the prepended root entry at index 0.
     */
    private var list: List<DirBean>? = null
    /**
     * Set only by a row click and cleared by setData; while null, confirming just shows a toast.
     */
    private var currentChoiceDir: DirBean? = null

    private var ticiBean: TiciBean? = null
    /**
     * Called only when the move response reports success, before the success toast and the
     * dismiss.
     */
    var moveSuccess: (() -> Unit)? = null

    init {
        window?.decorView?.setBackgroundColor(Color.TRANSPARENT)
        window?.decorView?.setPadding(0, 0, 0, 0)
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        setContentView(R.layout.dialog_choice_dir)
    }

    fun setData(list: List<DirBean>, ticiBean: TiciBean) {
        val mutableList = mutableListOf<DirBean>().apply {
            addAll(list)
            // Always inserted at index 0 with id 0, so a 3-directory list renders as 4 rows with
            // the root row first.
            add(0, DirBean().apply {
                id = 0
                name = "根目录"
            })
        }
        this.list = mutableList
        this.ticiBean = ticiBean
        // Each use starts with no choice and no highlighted row.
        currentChoiceDir = null
        (findViewById<LinearLayoutCompat>(R.id.dirList).tag as? View)?.isSelected = false
        // The container tag is compared against clicked rows, so clearing it lets the next click
        // select any row.
        findViewById<LinearLayoutCompat>(R.id.dirList).tag = null
        updateData()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<TextView>(R.id.okMove).setOnClickListener {
            // apply returns its non-null receiver, so the elvis toast runs only when no directory
            // has been chosen.
            currentChoiceDir?.apply {
                context.lifecycleScope.launch {
                    loadingDialog.show()
                    val response =
                        ticiViewModel.moveTici(this@apply.id.toString(), ticiBean?.id.toString())

                    if (response.isSuccess) {
                        moveSuccess?.invoke()
                        toast("移动成功")
                    } else {
                        toast(response.msg)
                    }
                    // Reached after both success and failure, so the loading dialog and this
                    // dialog close either way.
                    loadingDialog.dismiss()
                    dismiss()
                }
            } ?: toast("请先选择目录")
        }

        findViewById<TextView>(R.id.cancelMove).setOnClickListener {
            dismiss()
        }
        // Renders again here so data passed through setData before the dialog was created still
        // appears.
        updateData()
    }

    private fun updateData() {
        // Only used for the hide count below; it is an empty list when setData has not run yet.
        val data = list ?: listOf()
        list?.forEachIndexed { index, dirBean ->
            val view = if (findViewById<LinearLayoutCompat>(R.id.dirList).childCount <= index) {
                LayoutInflater.from(findViewById<LinearLayoutCompat>(R.id.dirList).context)
                    .inflate(
                        R.layout.dialog_choice_dir_item,
                        findViewById<LinearLayoutCompat>(R.id.dirList),
                        false
                    ).also {
                        findViewById<LinearLayoutCompat>(R.id.dirList).addView(it)
                    }
            } else {
                findViewById<LinearLayoutCompat>(R.id.dirList)[index].apply {
                    // A reused row may have been hidden by an earlier, shorter list, so it is made
                    // visible again.
                    visibility = View.VISIBLE
                }
            }
                .apply {
                    findViewById<TextView>(R.id.dirName).text = dirBean.name
                    tag = dirBean
                }
            // The listener is reassigned on every pass so it captures this pass's dirBean, not a
            // stale one.
            view.setOnClickListener {
                // Clicking the already selected row does nothing; there is no toggle back to no
                // selection.
                if (findViewById<LinearLayoutCompat>(R.id.dirList).tag != it) {

                    (findViewById<LinearLayoutCompat>(R.id.dirList).tag as? View)?.apply {
                        isSelected = false
                    }
                    it.isSelected = true
                    findViewById<LinearLayoutCompat>(R.id.dirList).tag = it
                    currentChoiceDir = dirBean
                }
            }
        }

        // Hide rows left over from a previously longer list
        repeat(findViewById<LinearLayoutCompat>(R.id.dirList).childCount - data.size) {
            // With 6 children and 4 entries, this hides indices 4 and 5; when the difference is
            // zero or negative, repeat runs no times.
            findViewById<LinearLayoutCompat>(R.id.dirList)[it + data.size].visibility = View.GONE
        }
    }
}
