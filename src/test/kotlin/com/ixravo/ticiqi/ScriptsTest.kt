/*
 * Covers the script and folder list on Home end to end: signing in, creating, editing, searching,
 * renaming, moving and deleting. Each step uses the taps and dialogs a user would, and results are
 * checked both on screen and on the test server through Stand.server. The list helpers read only
 * the RecyclerView's attached children, which is why the class asks for a 2000dp-tall screen. They
 * re-read those children on every call, so the waits in shows see fresh rows. Editors are built
 * from the intent Home actually started, so any extras Home adds reach them unchanged.
 */
package com.ixravo.ticiqi

import android.app.Dialog
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.ixravo.ticiqi.adapter.TiciAdapter
import com.ixravo.ticiqi.bean.DirBean
import com.ixravo.ticiqi.ui.activity.CreateTiciActivity
import com.ixravo.ticiqi.ui.activity.HomeActivity
import com.ixravo.ticiqi.ui.activity.HowUseActivity
import com.ixravo.ticiqi.ui.activity.LoginActivity
import com.ixravo.ticiqi.viewmodel.TiciViewModel
import com.norritra.sign.AccountManager
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Signs in the way a user does: LoginActivity, agreement box, QQ. Returns the new user's id. */
internal fun signIn(): Int {
    // Reading Stand.server first makes its initialization run before the login screen is built.
    Stand.server
    val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    // The agreement box must be ticked before the login button is pressed. The login screen
    // finishing marks completion, and the !! fails the caller if no user id was stored.
    login.requireViewById<CompoundButton>(R.id.isAgree).isChecked = true
    login.requireViewById<View>(R.id.qqLoginBtn).performClick()
    idleUntil { login.isFinishing }
    return AccountManager.userId!!
}

/**
 * Always the most recently shown dialog, so chained calls reach whichever dialog the previous
 * click opened.
 */
internal fun dialog(): Dialog = ShadowDialog.getLatestDialog()

internal fun Dialog.click(id: Int) = requireViewById<View>(id).performClick()

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp") // room for every row
class ScriptsTest {
    // Assigned only by open, which must run before act, list or any row helper. Each call replaces
    // the controller with a new Home.
    private lateinit var home: ActivityController<HomeActivity>
    private val act get() = home.get()
    private val list get() = act.requireViewById<RecyclerView>(R.id.recyclerView)

    @Before
    fun server() { Stand.server }

    private fun open() { home = Robolectric.buildActivity(HomeActivity::class.java).setup() }

    // Only attached children are listed, in display order; rows that are not laid out are absent.
    private fun rowViews(): List<View> = (0 until list.childCount).map { list.getChildAt(it) }
    // Folder rows carry dirTitle and script rows carry ticiTitle; requireViewById throws if a row
    // has neither.
    private fun title(v: View) = (v.findViewById<TextView>(R.id.dirTitle) ?: v.requireViewById(R.id.ticiTitle)).text.toString()
    private fun rows() = rowViews().map(::title)
    private fun row(name: String) = rowViews().first { title(it) == name }

    /** Waits for the list to show [names] (in order), then asserts it. */
    private fun shows(vararg names: String) {
        // runCatching absorbs any failure of the 5000 ms wait, so the assertion below reports the
        // actual rows against the expected ones. Calling shows() with no names waits for an empty
        // list.
        runCatching { idleUntil(5000) { rows() == names.toList() } }
        assertEquals(names.toList(), rows())
    }

    private fun mkdir(name: String) {
        // Two dialogs open in turn: the + menu, then the name dialog that createDir opens, each
        // reached through dialog().
        act.requireViewById<View>(R.id.createTici).performClick()
        dialog().click(R.id.createDir)
        dialog().apply { requireViewById<EditText>(R.id.newDirName).setText(name) }.click(R.id.okCreate)
    }

    /** "+" → 新建台词, or a row tap: the CreateTiciActivity that Home starts. */
    private fun editor(open: () -> Unit): CreateTiciActivity {
        open()
        // The started intent is checked to target the editor and then reused, so whatever Home put
        // in it reaches the editor.
        val intent = shadowOf(act).nextStartedActivity
        assertEquals(CreateTiciActivity::class.java.name, intent.component?.className)
        return Robolectric.buildActivity(CreateTiciActivity::class.java, intent).setup().get()
    }

    private fun CreateTiciActivity.write(title: String?, content: String?) {
        // A null argument leaves its field as it is, which lets a test fill the title and the
        // content in separate steps.
        title?.let { requireViewById<EditText>(R.id.linesTitle).setText(it) }
        content?.let { requireViewById<EditText>(R.id.linesContent).setText(it) }
    }

    private fun CreateTiciActivity.submit() = requireViewById<View>(R.id.linesSubmit).performClick()

    private fun newScript(title: String, content: String) {
        val e = editor { act.requireViewById<View>(R.id.createTici).performClick(); dialog().click(R.id.createFile) }
        e.write(title, content)
        e.submit()
        // The editor finishes once the save completes. Home is then paused and resumed, the
        // lifecycle point at which it can pick up the new script.
        idleUntil { e.isFinishing }
        home.pause().resume()
    }

    private fun back() = act.onBackPressed()

    @Test
    fun browseEntersFoldersAndGoesBack() {
        open()
        // Logged out, the list holds only the built-in guide row, and tapping it opens
        // HowUseActivity.
        shows("如何使用提词器")
        row("如何使用提词器").performClick()
        assertEquals(HowUseActivity::class.java.name, shadowOf(act).nextStartedActivity.component?.className)

        signIn()
        open()
        mkdir("Docs")
        shows("Docs")
        newScript("Hello", "hello world")
        // Scripts are listed before folders.
        shows("Hello", "Docs")
        row("Docs").performClick()
        shows()
        newScript("Inner", "inside")
        shows("Inner")
        // Back inside a folder returns to its parent level and keeps Home open.
        back()
        shows("Hello", "Docs")
        assertFalse(act.isFinishing)
    }

    @Test
    fun levelWalkShowsOnlyTheCurrentFoldersChildren() {
        signIn()
        open()
        mkdir("A"); shows("A")
        mkdir("X"); shows("A", "X")
        row("X").performClick(); shows()
        mkdir("Y"); shows("Y")
        row("Y").performClick(); shows()
        mkdir("Z"); shows("Z")
        back(); shows("Y")
        back(); shows("A", "X")
        row("A").performClick(); shows()
        mkdir("B"); shows("B")
        row("B").performClick(); shows()
        mkdir("C"); shows("C")
        row("C").performClick(); shows()
        // Each back climbs one level and shows only that level's children: C under B, then B under
        // A, then A and X at the root.
        back(); shows("C")
        back(); shows("B")
        back(); shows("A", "X")
    }

    @Test
    fun searchFiltersByFolderTitleAndTextIgnoringCase() {
        signIn()
        open()
        mkdir("Alpha")
        newScript("Note", "hello World")
        newScript("Other", "nothing")
        shows("Note", "Other", "Alpha")
        val search = act.requireViewById<EditText>(R.id.searchText)
        search.setText("ALPHA"); shows("Alpha")
        search.setText("world"); shows("Note")
        // Matching ignores case and covers folder names, titles and text: NOT finds Note by its
        // title and Other by its text, nothing.
        search.setText("NOT"); shows("Note", "Other")
        act.requireViewById<View>(R.id.cancelSearch).performClick(); shows("Note", "Other", "Alpha")
    }

    @Test
    fun createFolderRefusesEmptyNameAndAsksToLogInWhenLoggedOut() {
        open()
        act.requireViewById<View>(R.id.createTici).performClick()
        // Logged out, + sends the user to LoginActivity with a toast instead of opening the menu.
        assertEquals(LoginActivity::class.java.name, shadowOf(act).nextStartedActivity.component?.className)
        assertEquals("您还未登录，请先登录", lastToast())

        val id = signIn()
        // Signing in is enough for the same Home, without reopening it, to offer the menu.
        act.requireViewById<View>(R.id.createTici).performClick()
        dialog().click(R.id.createDir)
        // An empty name is refused locally, and the dialog stays open.
        dialog().click(R.id.okCreate)
        assertEquals("请输入文件夹名字", lastToast())
        assertTrue(dialog().isShowing)
        ShadowToast.reset() // a name of spaces passes here, and the server refuses it
        dialog().apply { requireViewById<EditText>(R.id.newDirName).setText("  ") }.click(R.id.okCreate)
        idleUntil { lastToast() != null }
        assertEquals("请输入文件夹名字", lastToast())
        act.requireViewById<View>(R.id.createTici).performClick()
        dialog().click(R.id.createDir)
        dialog().apply { requireViewById<EditText>(R.id.newDirName).setText("Talks") }.click(R.id.okCreate)
        shows("Talks")
        assertEquals(listOf("Talks"), Stand.server.folders(id).map { it.name })
    }

    @Test
    fun createAndEditScript() {
        val id = signIn()
        open()
        val blank = editor { act.requireViewById<View>(R.id.createTici).performClick(); dialog().click(R.id.createFile) }
        blank.write("T", null)
        blank.submit()
        assertEquals("请输入内容", lastToast())
        blank.write(null, "abcdefgh")
        // The counter updates as text is set: eight characters give 8字 and an estimated 2 seconds.
        assertEquals("8字/预计录2秒", blank.requireViewById<TextView>(R.id.textCount).text.toString())
        blank.submit()
        idleUntil { blank.isFinishing }
        assertEquals("创建成功", lastToast())
        home.pause().resume()
        shows("T")

        val edit = editor { row("T").performClick() }
        assertEquals("abcdefgh", edit.requireViewById<EditText>(R.id.linesContent).text.toString())
        // Submitting text that has not changed is refused.
        edit.submit()
        assertEquals("请修改后提交", lastToast())
        edit.write(null, "changed")
        // Leaving with unsaved changes asks to save, and okSave saves and closes the editor.
        edit.onBackPressed()
        assertNotNull(dialog().requireViewById<View>(R.id.okSave))
        dialog().click(R.id.okSave)
        idleUntil { edit.isFinishing }
        assertEquals("修改成功", lastToast())
        assertEquals(listOf("T" to "changed"), Stand.server.texts(id).map { it.title to it.text })
    }

    private fun settings(name: String): Dialog {
        row(name).requireViewById<View>(R.id.ticiSetting).performClick()
        return dialog()
    }

    @Test
    fun renameAndDeleteFolderAndScript() {
        val id = signIn()
        open()
        mkdir("Old")
        newScript("S", "text")
        shows("S", "Old")
        ShadowToast.reset()
        settings("Old").click(R.id.alterNameTici)
        dialog().apply { requireViewById<EditText>(R.id.newDirName).setText("  ") }.click(R.id.okCreate)
        idleUntil { lastToast() != null }
        assertEquals("请输入文件夹名字", lastToast()) // the server's refusal; the row keeps its name
        shows("S", "Old")
        settings("Old").click(R.id.alterNameTici)
        dialog().apply { requireViewById<EditText>(R.id.newDirName).setText("New") }.click(R.id.okCreate)
        shows("S", "New")
        // The server's copy is waited for separately, since the row may update before the server
        // reflects the rename.
        idleUntil { Stand.server.folders(id).map { it.name } == listOf("New") }

        settings("New").click(R.id.deleteTici)
        shows("S")
        settings("S").click(R.id.deleteTici)
        shows()
        assertEquals("删除成功", lastToast())
        act.requireViewById<EditText>(R.id.searchText).setText("S") // a deleted row stays gone
        shows()
        assertTrue(Stand.server.folders(id).isEmpty() && Stand.server.texts(id).isEmpty())
    }

    @Test
    fun moveScriptIntoFolder() {
        val id = signIn()
        open()
        mkdir("Box")
        newScript("S", "text")
        shows("S", "Box")
        settings("S").click(R.id.moveTici)
        val choose = dialog()
        // Confirming with no folder chosen is refused.
        choose.click(R.id.okMove)
        assertEquals("请先选择目录", lastToast())
        val dirs = choose.requireViewById<android.view.ViewGroup>(R.id.dirList)
        // Only visible children count, so hidden entries in dirList are left out.
        fun names() = (0 until dirs.childCount).map { dirs.getChildAt(it) }.filter { it.visibility == View.VISIBLE }
            .map { it.requireViewById<TextView>(R.id.dirName).text.toString() }
        assertEquals(listOf("根目录", "Box"), names())
        // Child 1 is the first entry after the root, here Box.
        dirs.getChildAt(1).performClick()
        choose.click(R.id.okMove)
        shows("Box")
        assertEquals("移动成功", lastToast())
        val box = Stand.server.folders(id).single().id
        assertEquals(box, Stand.server.texts(id).single().folderId)
        row("Box").performClick()
        shows("S")

        // The same dialog again, from inside Box: no choice carried over, the tapped row wins.
        mkdir("In1"); mkdir("In2")
        shows("S", "In1", "In2")
        settings("S").click(R.id.moveTici)
        choose.click(R.id.okMove)
        assertEquals("请先选择目录", lastToast())
        // From inside Box the dialog lists the root and Box's own folders, and nothing is
        // preselected.
        assertEquals(listOf("根目录", "In1", "In2"), names())
        assertFalse(dirs.getChildAt(1).isSelected)
        dirs.getChildAt(1).performClick()
        choose.click(R.id.okMove)
        shows("In1", "In2")
        val in1 = Stand.server.folders(id).single { it.name == "In1" }.id
        assertEquals(in1, Stand.server.texts(id).single().folderId)
    }

    @Test
    fun viewModelErrorsReachTheUser() {
        // Not logged in: TiciViewModel answers 请先登录 without asking the server.
        open()
        idleUntil { lastToast() == "请先登录" }

        // The server's refusal (another device already deleted the script) shows as its message.
        val id = signIn()
        open()
        newScript("S", "text")
        shows("S")
        // A TiciViewModel obtained with Home as owner deletes the script on the server directly,
        // while the list still shows its row.
        val other = ViewModelProvider(act)[TiciViewModel::class.java]
        var gone = false
        act.lifecycleScope.launch { gone = other.deleteTici(Stand.server.texts(id).single().id.toString()).isSuccess }
        idleUntil { gone }
        settings("S").click(R.id.deleteTici)
        // Deleting the stale row shows the server's message 文本不存在 as a toast and leaves the row in
        // place.
        idleUntil { lastToast() == "文本不存在" }
        shows("S")
    }

    @Test
    fun folderTimeDropsTheSeconds() {
        open()
        val adapter = TiciAdapter()
        // The adapter is bound by hand outside the list; Home only supplies a context for the
        // parent.
        val parent = FrameLayout(act)
        fun time(t: String?): TextView {
            adapter.setData(listOf(DirBean().apply { name = "d"; time = t }), false)
            val holder = adapter.onCreateViewHolder(parent, adapter.getItemViewType(0))
            adapter.onBindViewHolder(holder, 0)
            return holder.getView(R.id.dirTime)
        }
        // A full date-time with seconds is shown cut to minutes. Text that is not a date-time, or
        // null, hides the field.
        assertEquals("2024-05-06 07:08", time("2024-05-06 07:08:09").text.toString())
        assertEquals(View.GONE, time("abc").visibility)
        assertEquals(View.GONE, time(null).visibility)
    }
}
