/*
 * Shows a folder tree of scripts and folders one level at a time, with a search box, item menus
 * and a floating play window. treeStack holds the path of folder ids from the root id 0, and its
 * top is the level that updateData loads. updateData fetches the level's scripts and the whole
 * folder tree, walks the tree down to the current level's child folders, and stores the result in
 * currentData. The search watcher then renders currentData, whole or filtered by the query.
 * Adapter callbacks push levels, open screens and dialogs, and change or delete items; some of
 * these reload the level and others patch the adapter directly.
 */
package com.ixravo.ticiqi.ui.fragment

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.ixravo.ticiqi.R
import com.ixravo.ticiqi.adapter.TiciAdapter
import com.ixravo.ticiqi.bean.DirBean
import com.ixravo.ticiqi.bean.TiciBean
import com.ixravo.ticiqi.bean.TreeBean
import com.ixravo.ticiqi.dialog.ChoiceDirDialog
import com.ixravo.ticiqi.ui.activity.CreateTiciActivity
import com.ixravo.ticiqi.ui.activity.HowUseActivity
import com.ixravo.ticiqi.ui.activity.HowUseVideoActivity
import com.ixravo.ticiqi.ui.activity.LinesPlayActivity
import com.ixravo.ticiqi.viewmodel.TiciViewModel
import com.ixravo.ticiqi.window.EnterWindow
import com.ixravo.ticiqi.window.FloatManager
import com.ixravo.ticiqi.window.HomeLinePlayWindow
import com.xyzz.myutils.createDialog
import com.xyzz.myutils.loadingdialog.LoadingDialogManager
import com.xyzz.myutils.show.iLog
import com.xyzz.myutils.show.toast
import java.util.Stack
import kotlinx.coroutines.launch

class HomeFragment : Fragment(R.layout.fragment_home) {

    /**
     * Obtained from the activity's ViewModelProvider, so the instance is shared with the hosting
     * activity; the fragment installs its back and create callbacks on it.
     */
    private val ticiViewModel by lazy { ViewModelProvider(requireActivity()).get(TiciViewModel::class.java) }
    private val adapter by lazy { TiciAdapter() }

    private val loadingDialog by lazy {
        LoadingDialogManager.createLoadingDialog().create(requireContext())
    }

    /**
     * The path of folder ids from the root down to the shown level. It is never empty: the back
     * callback pops only while more than one id remains, so the root 0 stays at the bottom.
     */
    private val treeStack: Stack<Int> by lazy {
        Stack<Int>().apply {
            push(0)
        }
    }

    private val ticiDialogSetting by lazy {
        createDialog(R.layout.dialog_tici_setting)
    }

    private val choiceDirDialog by lazy {
        ChoiceDirDialog(requireActivity())
    }

    /**
     * Built once on first show. The confirm button opens the overlay permission screen from
     * FloatManager and closes the dialog; the result is only seen when windowAction checks the
     * permission again.
     */
    private val openPermissionDialog by lazy {
        createDialog(R.layout.dialog_open_float_tip).apply {
            val view = findViewById<ImageView>(R.id.openFloatGif)
            Glide.with(view).load(R.drawable.open_float_permission).into(view)
            findViewById<View>(R.id.cancelOpen).setOnClickListener {
                dismiss()
            }
            findViewById<View>(R.id.okOpen).setOnClickListener {
                startActivity(FloatManager.getOpenOverlayPermission())
                dismiss()
            }
        }
    }

    /**
     * The last loaded level, unfiltered. The search watcher filters this list, and delete removes
     * rows from it so a later search does not bring them back.
     */
    private var currentData: List<TreeBean>? = null
    private var searchWatcher: TextWatcher? = null

    /**
     * Counts the loads asked for; only the latest one shows its level, so an older load that
     * finishes later cannot overwrite it.
     */
    private var loads = 0
    /**
     * The child folders found by the latest load that was still current when it finished; it is
     * handed to the move dialog.
     */
    private var dirList: List<DirBean>? = null

    private val createFileInputDialog by lazy {
        createDialog(R.layout.dialog_alter_name)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
            LinearLayoutManager(requireContext())
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        initListener()

        // Returns true when it popped a level and reloaded, and false at the root, which leaves
        // the back press unhandled here.
        ticiViewModel.onBackPressed = {
            if (treeStack.size > 1) {
                treeStack.pop()
                updateData()
                true
            } else {
                false
            }
        }
        // Creates the folder under the current level, then reloads that level. A refusal shows
        // the server's message.
        ticiViewModel.createDirAction = {
            lifecycleScope.launch {
                val result = ticiViewModel.createDir(it, treeStack.peek().toString())
                toast(if (result.isSuccess) "创建成功" else result.msg)
                updateData()
            }
        }
        // The new script is created in the folder on top of the stack.
        ticiViewModel.createTiciAction = {
            startActivity(CreateTiciActivity.getIntent(requireContext(), treeStack.peek()))
        }

        requireView().findViewById<EditText>(R.id.searchText).addTextChangedListener(
            object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                }

                // Also called by hand from updateData, so a finished load redraws through the same
                // path as typing.
                override fun afterTextChanged(s: Editable?) {
                    requireView().findViewById<TextView>(R.id.cancelSearch).visibility =
                        if ((s?.length ?: 0) > 0) View.VISIBLE else View.GONE
                    // Nothing is drawn before the first load sets currentData. The second setData
                    // argument is true only at the root level.
                    currentData?.let {
                        if (s.isNullOrEmpty()) {
                            adapter.setData(it, treeStack.size <= 1)
                        } else {
                            // Matching ignores case. Folders match on name; scripts match on a
                            // non-null title or on their text; any other TreeBean never matches.
                            // For example, the query "ab" keeps a script with a null title and the
                            // text "ABC".
                            val filtered = mutableListOf<TreeBean>()
                            it.forEach {
                                if (
                                    when (it) {
                                        is DirBean -> {
                                            it.name.contains(s.toString(), true)
                                        }

                                        is TiciBean -> {
                                            (it.title?.contains(s.toString(), true) == true) || it.text.contains(
                                                s.toString(),
                                                true
                                            )
                                        }

                                        else -> false
                                    }
                                ) {
                                    filtered.add(it)
                                }
                            }
                            adapter.setData(filtered, treeStack.size <= 1)
                        }
                    }
                }

            }.also { searchWatcher = it }
        )
    }

    /**
     * Reloads on every resume without the loading dialog, so changes made in other screens show up
     * when the user comes back.
     */
    override fun onResume() {
        super.onResume()
        updateData(showLoading = false)
    }


    /**
     * The pid is read before the coroutine starts, so the load stays tied to the level that was
     * current when it was asked for, even if the stack changes while it runs.
     */
    private fun updateData(showLoading: Boolean = true) {
        val currentPid = treeStack.peek()
        val load = ++loads
        lifecycleScope.launch {
            if (showLoading) {
                loadingDialog.show()
            }
            val data = mutableListOf<TreeBean>()
            // The scripts come first in data and the folders are appended after them. A failed
            // request only shows the message, and the rest of the level still loads.
            val textsBean = ticiViewModel.getTexts(currentPid)
            if (textsBean.isSuccess) {
                data.addAll(textsBean.data ?: emptyList())
            } else {
                toast(textsBean.msg)
                iLog("未成功获得提词,${textsBean.msg}")
            }
            // getFolders returns the whole tree, and the loop below picks out the current level's
            // children from it.
            val foldersBean = ticiViewModel.getFolders()
            if (foldersBean.isSuccess) {
                var datas = foldersBean.data ?: emptyList()
                var isFind = false
                // 逐层向下查找当前目录的子目录
                while (!isFind) {
                    if (datas.isEmpty()) {
                        break
                    }
                    // Only the first element is checked: all members of a level are taken to share
                    // one pid. At the root, pid 0 matches the top list at once.
                    isFind = datas.firstOrNull()?.pid == currentPid
                    if (!isFind && datas.isNotEmpty()) {
                        val target = mutableListOf<DirBean>()
                        val newList = mutableListOf<DirBean>()
                        var hasCurrent = false
                        datas.forEach {
                            if (it.id == currentPid) {
                                hasCurrent = true
                                target.addAll(it.childs ?: emptyList())
                            } else {
                                newList.addAll(it.childs ?: emptyList())
                            }
                        }
                        // When the current id is not in this level, every grandchild is kept so
                        // the search goes one level deeper. Example for pid 5 with a root [3, 5]
                        // where 5 has children [7, 8] with pid 5: the first pass keeps [7, 8], and
                        // the next pass finds pid 5 on 7 and stops.
                        if (!hasCurrent) {
                            target.addAll(newList)
                        }
                        datas = target
                        // A dead end or a folder with no children ends the loop with an empty
                        // list, so only the scripts are shown.
                        if (target.isEmpty()) {
                            isFind = true
                        }
                    }
                }
                if (isFind) {
                    data.addAll(datas)
                }
                // Guarded on its own because the folder step runs before the staleness return
                // below.
                if (load == loads) dirList = datas
            } else {
                toast(foldersBean.msg)
                iLog("未成功获得目录,${foldersBean.msg}")
            }
            // The dialog is closed even when the load has become stale, so each show is paired
            // with a dismiss.
            if (showLoading) {
                loadingDialog.dismiss()
            }
            // A newer load was started while this one ran; its result wins, and this data is
            // dropped.
            if (load != loads) return@launch
            currentData = data
            // The search box's watcher shows the level: whole when the box is empty, else filtered
            // by the query still in it.
            searchWatcher?.afterTextChanged(requireView().findViewById<EditText>(R.id.searchText).text)
        }
    }


    /**
     * Wires the header buttons and the adapter callbacks. Must run after the view exists, as every
     * handler uses requireView.
     */
    private fun initListener() {
        requireView().findViewById<TextView>(R.id.cancelSearch).setOnClickListener {
            requireView().findViewById<EditText>(R.id.searchText).setText("")
        }
        requireView().findViewById<ImageView>(R.id.homeCourse).setOnClickListener {
            startActivity(Intent(requireContext(), HowUseActivity::class.java))
        }
        requireView().findViewById<ImageView>(R.id.homeCourseVideo).setOnClickListener {
            startActivity(Intent(requireContext(), HowUseVideoActivity::class.java))
        }
        // Tapping the examples item does the same as tapping the tutorial icon.
        adapter.examplesItem = {
            requireView().findViewById<ImageView>(R.id.homeCourse).performClick()
        }
        adapter.itemAction = {
            when (it) {
                is TiciBean -> {
                    startActivity(
                        CreateTiciActivity.getIntent(
                            requireContext(),
                            treeStack.peek(),
                            it
                        )
                    )
                }

                is DirBean -> {
                    // Entering a folder pushes its id and reloads with the loading dialog; the
                    // back callback undoes this.
                    treeStack.push(it.id)
                    updateData()
                }
            }
        }
        adapter.settingAction = {
            showTiciDialog(it)
        }
        // Only one HomeLinePlayWindow is kept among the floating views. Its tag holds the script
        // it plays, and that tag is compared by id. Without overlay permission, the permission
        // dialog is shown instead.
        adapter.windowAction = {
            if (FloatManager.isOverlayPermission()) {
                val view =
                    FloatManager.getAllView().firstOrNull { it is HomeLinePlayWindow }
                // Same script (by id, as the list reloads its beans on each resume): the existing
                // window is shown again instead of creating another.
                if ((view?.tag as? TiciBean)?.id == it.id) {
                    view.visibility = View.VISIBLE
                    // 同一提词的悬浮窗已存在时，移除它的入口窗口
                    val needDestroy =
                        FloatManager.getAllView().firstOrNull { it is EnterWindow }
                    if (needDestroy != null) {
                        // Only an entry window whose tag is this play window is removed; an entry
                        // window tied to anything else is kept.
                        if (needDestroy.tag == view) {
                            FloatManager.removeView(needDestroy)
                        }
                    }
                } else {
                    // Different script: the old play window is removed before the new one is pushed.
                    if (view != null) {
                        FloatManager.removeView(view)
                    }
                    // Inside apply, it is still the adapter's script, so the window's tag is set
                    // to that script and not to the window.
                    HomeLinePlayWindow(requireContext(), it).apply {
                        tag = it
                    }.also(FloatManager::pushFloatView)
                }
            } else {
                openPermissionDialog.show()
            }
        }
        adapter.ticiAction = {
            startActivity(LinesPlayActivity.getIntent(requireContext(), it))
        }
        adapter.takeAction = {
        }
        // After a move, the level reloads without the loading dialog so the moved script leaves
        // the list.
        choiceDirDialog.moveSuccess = {
            updateData(false)
        }
    }

    /**
     * Reuses one dialog for every rename, and the button listeners are replaced on each call, so a
     * click acts on the folder passed in last.
     */
    private fun alterName(dirBean: DirBean) {
        createFileInputDialog.apply {
            val editText = findViewById<EditText>(R.id.newDirName)
            findViewById<View>(R.id.cancelCreate).setOnClickListener {
                dismiss()
            }
            findViewById<View>(R.id.okCreate).setOnClickListener {
                val newName = editText.text.toString()
                if (newName.isEmpty()) {
                    toast("请输入文件夹名字")
                } else {
                    // The request runs in a coroutine, while the input is cleared and the dialog
                    // closed at once. A failure is only reported by toast, and the typed name is
                    // lost.
                    lifecycleScope.launch {
                        loadingDialog.show()
                        // The folder's own id goes in the third argument. Once the server
                        // accepts, the local name and row are updated without a reload.
                        val result = ticiViewModel.createDir(
                            newName,
                            treeStack.peek().toString(),
                            dirBean.id.toString()
                        )
                        if (result.isSuccess) {
                            toast("修改成功")
                            dirBean.name = newName
                            adapter.notifyItemChanged(dirBean)
                        } else {
                            toast(result.msg)
                        }
                        loadingDialog.dismiss()
                    }
                    editText.setText("")
                    dismiss()
                }
            }
        }
        createFileInputDialog.show()
    }

    /**
     * One settings dialog is shared by all items. Each call resets the row visibility and replaces
     * the listeners, so the click handlers always act on the item passed in last.
     */
    private fun showTiciDialog(treeBean: TreeBean) {
        val moveTici = ticiDialogSetting.findViewById<View>(R.id.moveTici)
        val deleteTici = ticiDialogSetting.findViewById<View>(R.id.deleteTici)
        val cancelTici = ticiDialogSetting.findViewById<View>(R.id.cancelTici)
        val alterNameTici = ticiDialogSetting.findViewById<View>(R.id.alterNameTici)
        // Folders can be renamed but not moved; scripts can be moved but not renamed. Example
        // scripts cannot be moved either.
        when (treeBean) {
            is DirBean -> {
                alterNameTici.visibility = View.VISIBLE
                alterNameTici.setOnClickListener {
                    alterName(treeBean)
                    ticiDialogSetting.dismiss()
                }
                moveTici.visibility = View.GONE
            }

            is TiciBean -> {
                alterNameTici.visibility = View.GONE
                moveTici.visibility = if (treeBean.isExamples) View.GONE else View.VISIBLE
                moveTici.setOnClickListener {
                    // Passes the folders from the latest current load, or an empty list if none
                    // has succeeded yet.
                    choiceDirDialog.setData(dirList ?: emptyList(), treeBean)
                    choiceDirDialog.show()
                    ticiDialogSetting.dismiss()
                }
            }
        }
        // Deleting a folder calls deleteDir and deleting a script calls deleteTici, both with the
        // id as a string.
        deleteTici.setOnClickListener {
            lifecycleScope.launch {
                loadingDialog.show()
                val responseBean = when (treeBean) {
                    is DirBean -> {
                        ticiViewModel.deleteDir(treeBean.id.toString())
                    }

                    is TiciBean -> {
                        ticiViewModel.deleteTici(treeBean.id.toString())
                    }

                    else -> null
                }
                if (responseBean?.isSuccess == true) {
                    // Only the row is removed; the list is not reloaded. The search source drops it too.
                    adapter.removeItem(treeBean)
                    currentData = currentData?.minus(treeBean)
                    toast("删除成功")
                } else {
                    toast(responseBean?.msg)
                }
                loadingDialog.dismiss()
            }
            // Closes the menu straight away; the delete result arrives later as a toast.
            ticiDialogSetting.dismiss()
        }
        cancelTici.setOnClickListener {
            ticiDialogSetting.dismiss()
        }
        ticiDialogSetting.show()
    }

}
