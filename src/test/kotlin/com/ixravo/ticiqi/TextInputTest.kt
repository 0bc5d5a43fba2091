package com.ixravo.ticiqi

import android.Manifest
import android.app.Activity
import android.app.AppOpsManager
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.AnimationDrawable
import android.media.MediaFormat
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import com.baidu.speech.EventListener
import com.baidu.speech.SpeechInput
import com.ixravo.ticiqi.ui.activity.CreateTiciActivity
import com.ixravo.ticiqi.ui.activity.DocGetLinesActivity
import com.ixravo.ticiqi.ui.activity.OtherWayActivity
import com.xyzz.myutils.utils.NetworkUtil
import org.apache.poi.poifs.filesystem.POIFSFileSystem
import org.apache.poi.xwpf.usermodel.XWPFDocument
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import java.awt.Font
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class TextInputTest {
    @Before
    fun server() { Stand.server }

    private fun <T : Activity> build(cls: Class<T>, intent: Intent? = null) =
        Robolectric.buildActivity(cls, intent).setup().get()

    /** The activity [from] started, built as Android would. */
    private fun <T : Activity> next(from: Activity, cls: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(cls.name, intent.component?.className)
        return build(cls, intent)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun Activity.click(id: Int) = apply { requireViewById<View>(id).performClick() }
    /** Taps the row of [a] that shows [text]. */
    private fun tap(a: Activity, text: String) = a.apply {
        val found = ArrayList<View>()
        window.decorView.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT)
        var v = found.first { it.isShown }
        while (!v.isClickable) v = v.parent as View
        v.performClick()
    }
    private fun content(a: Activity) = a.requireViewById<EditText>(R.id.linesContent).text.toString()
    private fun overlay(a: Activity) = a.requireViewById<View>(R.id.ticiVoiceAnim)
    private fun touch(a: Activity) = a.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5f, 5f, 0))

    /** Picks [uri] in the picker [a] opened from the "picture or video" dialog's [choice]. */
    private fun pick(a: Activity, choice: Int, uri: Uri) {
        a.click(R.id.ticiPic)
        ShadowDialog.getLatestDialog().requireViewById<View>(choice).performClick()
        val picker = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_PICK, picker.action)
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, Intent().setData(uri))
    }

    private fun docx(text: String) = ByteArrayOutputStream().also {
        XWPFDocument().apply { createParagraph().createRun().setText(text) }.write(it)
    }.toByteArray()

    /**
     * A minimal Word 97 file (POI cannot write a new one): the FIB (ident, nFib 193, table "1Table", ccpText,
     * lcbDop 500 at fc 0, the piece table at fc 500) and the text as one Unicode piece at 1024.
     */
    private fun doc(text: String): ByteArray {
        val s = "$text\r"
        val w = ByteBuffer.allocate(1024 + 2 * s.length).order(ByteOrder.LITTLE_ENDIAN)
            .putShort(0, 0xA5EC.toShort()).putShort(2, 193).putShort(10, 0x200).putShort(32, 14).putShort(62, 22)
            .putInt(76, s.length).putShort(152, 93).putInt(406, 500).putInt(418, 500).putInt(422, 21)
        s.forEachIndexed { i, c -> w.putChar(1024 + 2 * i, c) }
        val t = ByteBuffer.allocate(521).order(ByteOrder.LITTLE_ENDIAN)
            .put(500, 2).putInt(501, 16).putInt(509, s.length).putInt(515, 1024)
        return ByteArrayOutputStream().also {
            POIFSFileSystem().apply {
                createDocument(w.array().inputStream(), "WordDocument")
                createDocument(t.array().inputStream(), "1Table")
            }.writeFilesystem(it)
        }.toByteArray()
    }

    @Test
    fun importDocumentFromWeiXinDownloads() {
        val docs = next(build(CreateTiciActivity::class.java).click(R.id.ticiDoc), DocGetLinesActivity::class.java)
        val ops = shadowOf(docs.getSystemService(AppOpsManager::class.java))
        val op = AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE
        ops.setMode(op, docs.applicationInfo.uid, docs.packageName, AppOpsManager.MODE_DEFAULT)
        docs.click(R.id.otherWay)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, shadowOf(docs).nextStartedActivity.action)
        ops.setMode(op, docs.applicationInfo.uid, docs.packageName, AppOpsManager.MODE_ALLOWED)

        val empty = next(docs.click(R.id.otherWay), OtherWayActivity::class.java)
        idleUntil { visibleTexts(empty).contains("暂无文件") }

        val dir = File(Environment.getExternalStorageDirectory(), "Download/WeiXin").apply { File(this, "a/b").mkdirs() }
        File(dir, "note.txt").writeText("从文本导入")
        File(dir, "a/plan.docx").writeBytes(docx("Word 新格式"))
        File(dir, "a/b/old.doc").writeBytes(doc("Word 旧格式"))
        File(dir, "pic.png").writeText("x")
        File(dir, "a/x.docx.bak").writeText("x")
        val way = next(docs.click(R.id.otherWay), OtherWayActivity::class.java)
        idleUntil { visibleTexts(way).contains("old.doc") }
        assertEquals(listOf("Word文档", "TXT文档", "plan.docx", "old.doc"), visibleTexts(way))
        assertEquals("Word 旧格式", content(next(tap(way, "old.doc"), CreateTiciActivity::class.java)).trim())
        assertEquals("Word 新格式", content(next(tap(way, "plan.docx"), CreateTiciActivity::class.java)).trim())
        File(dir, "a/plan.docx").delete() // gone since the scan: the editor opens empty
        assertEquals("", content(next(tap(way, "plan.docx"), CreateTiciActivity::class.java)))
        way.click(R.id.txtTab)
        idleUntil { visibleTexts(way).contains("note.txt") }
        assertEquals(listOf("Word文档", "TXT文档", "note.txt"), visibleTexts(way))
        val txt = next(tap(way, "note.txt"), CreateTiciActivity::class.java)
        assertEquals("从文本导入", content(txt))
    }

    @Test
    fun wordDocumentHandedOverByUri() {
        for ((i, text) in listOf("新格式", "旧格式").withIndex()) {
            val bytes = if (i == 0) docx(text) else doc(text)
            val uri = Uri.parse("content://downloads/document/$i")
            shadowOf(RuntimeEnvironment.getApplication().contentResolver).registerInputStreamSupplier(uri) { bytes.inputStream() }
            assertEquals(text, content(build(CreateTiciActivity::class.java, Intent(Intent.ACTION_VIEW, uri))).trim())
        }
    }

    private fun png(text: String) = ByteArrayOutputStream().also {
        val img = BufferedImage(900, 160, BufferedImage.TYPE_INT_RGB)
        img.createGraphics().apply {
            paint = java.awt.Color.WHITE; fillRect(0, 0, 900, 160)
            paint = java.awt.Color.BLACK; font = Font(Font.SANS_SERIF, Font.PLAIN, 64); drawString(text, 30, 110)
        }
        ImageIO.write(img, "png", it)
    }.toByteArray()

    @Test
    fun textFromPicture() {
        val a = build(CreateTiciActivity::class.java)
        val uri = Uri.parse("content://media/external/images/media/1")
        var image = png("HELLO PROMPTER")
        shadowOf(a.contentResolver).registerInputStreamSupplier(uri) { image.inputStream() }
        pick(a, R.id.createPic, uri)
        idleUntil(60000) { content(a).isNotEmpty() }
        assertEquals("\nHELLO PROMPTER\n", content(a))
        image = "no picture".toByteArray()
        pick(a, R.id.createPic, uri)
        idleUntil { lastToast() != null }
        assertEquals("image format error", lastToast())
        assertEquals("\nHELLO PROMPTER\n", content(a))
    }

    @Test
    fun textFromVideo() {
        val a = build(CreateTiciActivity::class.java)
        val uri = Uri.parse("content://media/external/video/media/1")
        shadowOf(a.contentResolver).registerInputStreamSupplier(uri) { ByteArray(4096).inputStream() }
        val video = DataSource.toDataSource(File(a.cacheDir, "video").absolutePath)
        ShadowMediaExtractor.addTrack(video, MediaFormat.createVideoFormat("video/avc", 320, 240), ByteArray(3000))
        pick(a, R.id.createVideo, uri)
        idleUntil { lastToast() != null }
        assertEquals("分割失败", lastToast())
        assertFalse(ShadowDialog.getLatestDialog().isShowing)

        ShadowMediaExtractor.addTrack(video, MediaFormat.createAudioFormat("audio/mp4a-latm", 16000, 1), ByteArray(800) { 7 })
        System.setProperty(NetworkUtil.BASE_PROPERTY, "http://127.0.0.1:9") // offline: the upload fails
        try {
            pick(a, R.id.createVideo, uri)
            idleUntil { lastToast() != "分割失败" }
        } finally {
            System.setProperty(NetworkUtil.BASE_PROPERTY, Stand.server.base)
        }
        assertTrue(lastToast()!!.startsWith("上传失败"))
        assertFalse(ShadowDialog.getLatestDialog().isShowing)

        Stand.server.speak("第一句\n第二句")
        pick(a, R.id.createVideo, uri)
        // the app polls the task every 100 ms of the main clock
        idleUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); content(a).isNotEmpty() }
        assertEquals("\n第一句\n第二句\n", content(a))
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertEquals(800, File(a.cacheDir, "video_to_voice").length())

        pick(a, R.id.createVideo, uri) // nothing said: the task fails, the dialog closes, no text
        idleUntil { ShadowDialog.getLatestDialog().isShowing }
        idleUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); !ShadowDialog.getLatestDialog().isShowing }
        assertEquals("\n第一句\n第二句\n", content(a))
    }

    @Test
    fun voiceInput() {
        val a = build(CreateTiciActivity::class.java).click(R.id.ticiVoice)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), shadowOf(a).lastRequestedPermission.requestedPermissions.toList())
        assertFalse(overlay(a).isShown)

        shadowOf(a.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        a.click(R.id.ticiVoice)
        assertTrue(overlay(a).isShown)
        assertTrue((a.requireViewById<ImageView>(R.id.voiceStateAnim).drawable as AnimationDrawable).isRunning)
        SpeechInput.feed("今天", "天气好")
        idle()
        assertEquals("今天天气好", content(a))
        touch(a)
        idle()
        assertFalse(overlay(a).isShown)
        assertEquals(null, lastToast())

        a.click(R.id.ticiVoice)
        touch(a)
        idle()
        assertEquals("没有检测到你说话，请避开嘈杂的环境等", lastToast())
    }

    @Test
    fun finishCodesToastTheirMessages() {
        val a = build(CreateTiciActivity::class.java)
        val field = CreateTiciActivity::class.java.getDeclaredField("asrListener").apply { isAccessible = true }
        val listener = field.get(a) as EventListener
        val messages = mapOf(1 to "网络超时", 2 to "网络连接失败", 3 to "音频错误", 6 to "超时", 7 to "没有检测到你说话，请避开嘈杂的环境等", 9 to "缺少权限")
        for ((code, message) in messages) {
            listener.onEvent("asr.finish", "{\"error\":$code}", null, 0, 0)
            assertEquals(message, lastToast())
        }
    }
}
