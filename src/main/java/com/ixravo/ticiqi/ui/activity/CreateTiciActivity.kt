/*
 * Runs a screen for writing or editing a script's title and body and uploading it through
 * TiciViewModel. The body can start from an existing TiciBean passed as JSON, a .txt/.docx/.doc
 * file path, or a document URI in the intent. It can then be extended by live speech recognition,
 * text recognition on a picked image, or transcription of a picked video's audio. Text watchers
 * set isChange on any edit. That flag controls whether an unchanged edit may be submitted and
 * whether pressing back first shows a save prompt. Callers build the launching intent with the
 * companion's getIntent overloads.
 */
package com.ixravo.ticiqi.ui.activity

import android.Manifest
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.baidu.speech.EventListener
import com.baidu.speech.EventManager
import com.baidu.speech.EventManagerFactory
import com.ixravo.ticiqi.R
import com.ixravo.ticiqi.bean.TiciBean
import com.ixravo.ticiqi.viewmodel.CreateTiciViewModel
import com.ixravo.ticiqi.viewmodel.TiciViewModel
import com.google.gson.Gson
import com.xyzz.myutils.loadingdialog.ILoadingDialog
import com.xyzz.myutils.loadingdialog.LoadingDialogManager
import com.xyzz.myutils.show.iLog
import com.xyzz.myutils.show.toast
import com.xyzz.myutils.show.wLog
import com.xyzz.myutils.utils.createDialog
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.apache.poi.hwpf.HWPFDocument
import org.apache.poi.xwpf.extractor.XWPFWordExtractor
import org.apache.poi.xwpf.usermodel.XWPFDocument
import org.json.JSONException
import org.json.JSONObject

class CreateTiciActivity : AppCompatActivity(R.layout.activity_create_tici) {
    val ticiViewModel: TiciViewModel by lazy {
        ViewModelProvider(this).get(TiciViewModel::class.java)
    }
    /**
     * Defaults to 0 when the extra is absent, as with the file-path getIntent overload, which sets
     * no pid. It is sent as a string to uploadText.
     */
    val pid: Int by lazy {
        intent?.getIntExtra(PID_KEY, 0) ?: 0
    }
    /**
     * A non-null bean means edit mode: its fields prefill the editors, its id goes to uploadText,
     * an unchanged submit is refused, and the toasts say modified instead of created. With a null
     * bean, getIntent stores Gson's JSON for null, which decodes back to null here.
     */
    val ticiBean: TiciBean? by lazy {
        intent?.getStringExtra(TICI_DATA_KEY)?.let {
            Gson().fromJson(
                it,
                TiciBean::class.java
            )
        }
    }
    /**
     * Only the second getIntent overload sets this. When present, it is read as a text or Word
     * document in onCreate.
     */
    private val filePath: String? by lazy {
        intent?.getStringExtra(FILE_PATH_K)
    }
    /**
     * Supplies image text recognition, audio extraction from video, and the create/query calls of
     * the audio transcription task.
     */
    val createTiciViewModel: CreateTiciViewModel by lazy {
        ViewModelProvider(this).get(CreateTiciViewModel::class.java)
    }
    private val linkGetTextDialog: Dialog by lazy {
        createDialog(this, R.layout.dialog_url_gettext).apply {
            findViewById<View>(R.id.cancelLink).setOnClickListener {
                this.dismiss()
            }
            findViewById<View>(R.id.okLink).setOnClickListener {
                this.toast("还未实现")
                this.dismiss()
            }
        }
    }

    /**
     * A single fixed cache path that is deleted and rewritten on every image pick, so it only ever
     * holds the latest picked image.
     */
    private val imageCacheFile: File by lazy {
        File(cacheDir, "image")
    }
    /**
     * Same single-slot cache as imageCacheFile, but for the picked video. It is written in chunks
     * on the IO dispatcher.
     */
    val videoCacheFile: File by lazy {
        File(cacheDir, "video")
    }

    /**
     * Each choice dismisses the dialog and opens the system picker. The request code tells
     * onActivityResult whether an image or a video came back.
     */
    private val createFileDialog: Dialog by lazy {
        createDialog(this, R.layout.dialog_choice_pic_video).apply {
            val activity = this@CreateTiciActivity
            findViewById<LinearLayoutCompat>(R.id.createPic).setOnClickListener {
                this.dismiss()
                activity.startActivityForResult(
                    Intent(
                        Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    ), PICK_IMAGE_CODE
                )
            }
            findViewById<LinearLayoutCompat>(R.id.createVideo).setOnClickListener {
                this.dismiss()
                activity.startActivityForResult(
                    Intent(
                        Intent.ACTION_PICK,
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    ), PICK_VIDEO_CODE
                )
            }
        }
    }

    /**
     * Its R.id.message view shows the stage text, split then recognize, while a picked video is
     * transcribed.
     */
    val videoToTextDialog: Dialog by lazy {
        createDialog(this, R.layout.dialog_video_to_text_progress)
    }

    val loadingDialog: ILoadingDialog by lazy {
        LoadingDialogManager.createLoadingDialog().create(this)
    }
    /**
     * Estimates recording time at four characters per second and shows it under the body. For 250
     * characters, seconds = 62, giving "1分2秒". For 3 characters, seconds = 0, which is shown as
     * 1秒. A missing editor counts as 0 characters.
     */
    private fun updateTextLength(){
        val textCount = findViewById<EditText>(R.id.linesContent)?.length() ?: 0
        val seconds = textCount / 4
        val estimatedDuration = if (seconds < 60) {
            "${if (seconds > 0) seconds else 1}秒"
        } else {
            val minutes = seconds / 60
            val remainingSeconds = seconds % 60
            "${minutes}分${remainingSeconds}秒"
        }
        findViewById<TextView>(R.id.textCount).text =
            "${textCount}字/预计录${estimatedDuration}"

    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registering first touches the lazy asr, so the event manager exists before any button
        // can start recognition.
        asr.registerListener(asrListener)

        initListener()

        // Prefill happens before the watchers are attached, so loading an existing script does not
        // set isChange.
        ticiBean?.let {
            findViewById<EditText>(R.id.linesContent).setText(it.text)
            findViewById<EditText>(R.id.linesTitle).setText(it.title)
        }
        // Needed once by hand because the body's watcher is not attached yet when the prefill
        // runs.
        updateTextLength()

        findViewById<EditText>(R.id.linesContent).addTextChangedListener(object :TextWatcher{
            override fun beforeTextChanged(p0: CharSequence?, start: Int, before: Int, p3: Int) {

            }

            override fun onTextChanged(p0: CharSequence?, start: Int, before: Int, count: Int) {

            }

            // Uses the same four-characters-per-second estimate as updateTextLength. Every edit,
            // including later programmatic setText calls from file loading, marks the screen as
            // changed.
            override fun afterTextChanged(p0: Editable?) {
                isChange = true
                val textCount = p0?.length ?: 0
                val seconds = textCount / 4
                val estimatedDuration = if (seconds < 60) {
                    "${if (seconds > 0) seconds else 1}秒"
                } else {
                    val minutes = seconds / 60
                    val remainingSeconds = seconds % 60
                    "${minutes}分${remainingSeconds}秒"
                }
                findViewById<TextView>(R.id.textCount)
                    .text = "${textCount}字/预计录${estimatedDuration}"
            }

        })
        findViewById<EditText>(R.id.linesTitle).addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

            override fun afterTextChanged(p0: Editable?) {
                isChange = true
            }

        })
        // The recognition overlay stays hidden until start() shows it. stop() hides it again.
        findViewById<ConstraintLayout>(R.id.ticiVoiceAnim).visibility = View.GONE
        // A path ending in .txt, in any letter case, is read whole as text. Any other path is
        // tried as .docx through XWPF, then as the older .doc format through HWPF.
        filePath?.let {
            if (it.endsWith(".txt", true)) {
                try {
                    findViewById<EditText>(R.id.linesContent)
                        .setText(
                            File(it).inputStream()
                                .bufferedReader()
                                .use { reader -> reader.readText() }
                        )
                } catch (e: Exception) {
                    iLog("读取txt文件失败")
                }

            } else {
                //读取word文档; a missing or unreadable file leaves the content empty, as for txt
                runCatching { File(it).inputStream() }.onFailure { iLog("读取word文件失败") }.getOrNull()
                    ?.use { input ->
                        try {
                            val extractor = XWPFWordExtractor(XWPFDocument(input))
                            findViewById<EditText>(R.id.linesContent).setText(extractor.text)
                        } catch (e: Exception) {
                            iLog("不是docx文件")
                            wLog(e.stackTraceToString())

                            // The failed XWPF attempt has already consumed the first stream, so
                            // HWPF gets a freshly opened stream from the start of the file.
                            File(it).inputStream()
                                .use {
                                    try {
                                        val document = HWPFDocument(it)
                                        findViewById<EditText>(R.id.linesContent)
                                            .setText(document.text.toString())

                                    } catch (e: Exception) {
                                        iLog("不是doc文件")
                                        wLog(e.stackTraceToString())

                                    }
                                }
                        }
                    }

            }
        }

        // A URI in the intent data gets the same docx-then-doc fallback through the content
        // resolver. Because it runs after the file-path branch, its text would replace that
        // content.
        intent?.data?.let {
            runCatching { contentResolver.openInputStream(it) }.onFailure { iLog("读取word文件失败") }.getOrNull()?.use { input ->
                try {


                    val extractor = XWPFWordExtractor(XWPFDocument(input))
                    findViewById<EditText>(R.id.linesContent).setText(extractor.text)
                } catch (e: Exception) {
                    iLog("不是docx文件")
                    wLog(e.stackTraceToString())


                    // Reopened for the same reason as the file case: the first stream was already
                    // consumed by XWPF.
                    contentResolver.openInputStream(it)?.use {
                        try {
                            val document = HWPFDocument(it)
                            findViewById<EditText>(R.id.linesContent)
                                .setText(document.text.toString())

                        } catch (e: Exception) {
                            iLog("不是doc文件")
                            wLog(e.stackTraceToString())

                        }
                    }
                }
            }
        }
    }

    private fun initListener() {

        //阻止透传
        findViewById<ConstraintLayout>(R.id.ticiVoiceAnim).setOnClickListener {
        }
        // Opens DocGetLinesActivity with no extras. Nothing is returned to this screen.
        findViewById<LinearLayoutCompat>(R.id.ticiDoc).setOnClickListener {
            startActivity(
                Intent(this, DocGetLinesActivity::class.java)
            )
        }
        findViewById<LinearLayoutCompat>(R.id.ticiVoice).setOnClickListener {

            // With the microphone permission already granted, dictation starts at once. Otherwise
            // an explanation dialog offers to request it with request code 1, and declining does
            // nothing.
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.RECORD_AUDIO
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                start()
            } else {
                AlertDialog.Builder(this).apply {
                    setTitle("申请权限")
                    setMessage("语音转换需要申请麦克风权限，是否允许申请？")
                    setPositiveButton("允许") { _, _ ->
                        requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 1)
                    }
                    setNegativeButton("不允许") { _, _ ->
                    }
                }.show()
            }

        }
        findViewById<LinearLayoutCompat>(R.id.ticiPic).setOnClickListener {
            createFileDialog.show()
        }
        findViewById<LinearLayoutCompat>(R.id.ticiLink).setOnClickListener {
            linkGetTextDialog.show()
        }
        // Only edit mode refuses an unchanged submit. A new script may be submitted whenever it
        // has content.
        findViewById<TextView>(R.id.linesSubmit).setOnClickListener {
            if (!isChange && ticiBean != null) {
                toast("请修改后提交")
                return@setOnClickListener
            }

            lifecycleScope.launch {
                // An empty title is replaced with "无标题". An empty body stops the coroutine before
                // the loading dialog appears.
                val title = findViewById<EditText>(R.id.linesTitle).text.toString().let {
                    if (it.isEmpty()) "无标题" else it
                }
                val text = findViewById<EditText>(R.id.linesContent).text.toString()
                if (text.isEmpty()) {
                    toast("请输入内容")
                    return@launch
                }
                loadingDialog.show()
                // A null bean id here makes this a create. A non-null id targets the script being
                // edited.
                val response = ticiViewModel.uploadText(
                    title,
                    text,
                    pid.toString(),
                    ticiBean?.id
                )
                // On success, the screen toasts and finishes. On failure, it shows the response
                // message and stays open. The loading dialog is dismissed in both cases.
                if (response.isSuccess) {
                    if (ticiBean == null) {
                        toast("创建成功")
                    } else {
                        toast("修改成功")
                    }
                    finish()
                } else {
                    toast(response.msg)
                }
                loadingDialog.dismiss()
            }
        }
    }


    /**
     * Sends the start event with the JSON parameters shown, then shows the overlay. The safe cast
     * starts the frame animation only if the image's drawable is an AnimationDrawable.
     */
    private fun start() {
        asr.send(
            "asr.start",
            """{"accept-audio-volume": false}""",
            null,
            0,
            0
        )
        val animation = findViewById<ConstraintLayout>(R.id.ticiVoiceAnim)
        animation.visibility = View.VISIBLE
        val animationDrawable = findViewById<ImageView>(R.id.voiceStateAnim).drawable
        (animationDrawable as? AnimationDrawable)?.start()
    }

    /**
     * Reverses start(): it sends the stop event, halts the animation and hides the overlay. It is
     * called from touch-down handling and from the asr.finish event.
     */
    private fun stop() {
        asr.send("asr.stop", null, null, 0, 0)
        val animationDrawable = findViewById<ImageView>(R.id.voiceStateAnim).drawable
        (animationDrawable as? AnimationDrawable)?.stop()
        val animation = findViewById<ConstraintLayout>(R.id.ticiVoiceAnim)
        animation.visibility = View.GONE
    }

    /**
     * Picked images and videos are copied into their fixed cache files before recognition. Any
     * other request code, or a cancelled pick, is ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == PICK_IMAGE_CODE && resultCode == RESULT_OK) {
            data?.data?.let {
                // Deleting first clears the previous pick before the new bytes are written.
                if (imageCacheFile.exists()) {
                    imageCacheFile.delete()
                }
                contentResolver.openInputStream(it)?.use { input ->
                    FileOutputStream(imageCacheFile).use { fos ->
                        fos.write(
                            input.readBytes()
                        )
                    }
                }
            }
            // Recognized image text is appended on a new line after the existing body. Any
            // exception's message is toasted instead.
            lifecycleScope.launch {
                try {
                    findViewById<EditText>(R.id.linesContent)
                        .append(
                            "\n" + createTiciViewModel.recognizeText(imageCacheFile)
                        )
                } catch (e: Exception) {
                    toast(e.message)
                }
            }
        } else if (requestCode == PICK_VIDEO_CODE && resultCode == RESULT_OK) {
            data?.data?.let {
                if (videoCacheFile.exists()) {
                    videoCacheFile.delete()
                }
                // The copy runs on the IO dispatcher in 8 KB chunks instead of reading the whole
                // video into memory, unlike the image path. The loop ends when read returns -1 at
                // end of stream.
                lifecycleScope.launch(Dispatchers.IO) {
                    contentResolver.openInputStream(it)?.use { input ->
                        FileOutputStream(videoCacheFile).use { output ->
                            val buffer = ByteArray(8192)
                            var read = input.read(buffer)
                            while (read > 0) {
                                output.write(buffer, 0, read)
                                read = input.read(buffer)
                            }
                        }
                    }
                    // Switches to the main thread for the dialog. If the copy produced no file,
                    // the dialog closes immediately.
                    withContext(Dispatchers.Main) {
                        videoToTextDialog.show()
                        if (!videoCacheFile.exists()) {
                            videoToTextDialog.dismiss()
                            return@withContext
                        }
                        val tvMessage = videoToTextDialog.findViewById<TextView>(R.id.message)
                        tvMessage.text = "正在分割..."
                        // The extracted audio always goes to the same cache file, video_to_voice.
                        // generateMediaAudio reports success as a Boolean.
                        val file = File(cacheDir, "video_to_voice")
                        val success = createTiciViewModel.generateMediaAudio(
                            videoCacheFile.absolutePath,
                            file
                        )
                        if (success) {
                            // A separate coroutine on the main-thread lifecycle scope handles task
                            // creation and polling.
                            lifecycleScope.launch {
                                tvMessage.text = "正在识别文字..."
                                var showTwoDots = false
                                // The task id from this call is what every poll below queries.
                                // An upload, token or task failure toasts its message instead.
                                val taskId = try {
                                    createTiciViewModel.createAudioToText(
                                        file
                                    )
                                } catch (e: Exception) {
                                    toast(e.message)
                                    videoToTextDialog.dismiss()
                                    return@launch
                                }
                                // Poll the recognition task until it is no longer running
                                while (true) {
                                    // Polls every 100 ms. An OK result appends its text on a new
                                    // line. A running result flips the progress dots between two
                                    // and three. Any other state, a null result, or an exception
                                    // ends the loop, and the dialog is dismissed afterwards.
                                    delay(100L)
                                    try {
                                        val result = createTiciViewModel.queryAudioToText(
                                            taskId
                                        )
                                        if (result?.isOk() == true) {
                                            findViewById<EditText>(R.id.linesContent)
                                                .append(
                                                    "\n" + result.result
                                                )
                                            break
                                        } else if (result?.isRun() == true) {
                                            showTwoDots = !showTwoDots
                                            tvMessage.text =
                                                if (showTwoDots) "正在识别文字.." else "正在识别文字..."
                                        } else {
                                            break
                                        }
                                    } catch (e: Exception) {
                                        break
                                    }
                                }
                                videoToTextDialog.dismiss()
                            }

                        } else {
                            // Audio extraction failed, so no recognition task is created and the
                            // user sees "分割失败".
                            videoToTextDialog.dismiss()
                            toast("分割失败")
                        }
                    }
                }
            }
        }
    }

    /**
     * Created lazily, on first use in onCreate. The same instance serves start, stop and the
     * cancel sent in onDestroy.
     */
    private val asr: EventManager by lazy {
        EventManagerFactory.create(
            this, "asr"
        )
    }
    /**
     * Dispatches recognizer events by name. Null params end handling at once. Otherwise params are
     * parsed as JSON before the name is checked.
     */
    private val asrListener = object : EventListener {
        override fun onEvent(name: String?, params: String?, data: ByteArray?, offset: Int, length: Int) {
            iLog("params:$params", "识别事件")
            val obj = JSONObject(params ?: return)
            when (name) {
                "asr.begin" -> {
                    iLog("检测到第一句话说话开始")

                }

                "asr.end" -> {
                    iLog("检测到第一句话说话结束")
                }

                "asr.exit" -> {
                    iLog("识别结束，资源释放")
                }

                "asr.partial" -> {
                    // Partial hypotheses repeat the sentence so far; only its final result is appended.
                    if (obj.optString("result_type") != "final_result") return
                    // Takes the first hypothesis of results_recognition. A missing array or
                    // element throws JSONException, which leaves result null so "未识别到结果" is
                    // logged.
                    var result: String? = null
                    try {
                        result = obj.getJSONArray("results_recognition")[0].toString()
                            .removeSuffix(",")
                    } catch (e: JSONException) {
                    }
                    // A second suffix strip removes one more trailing comma: "好,," becomes "好".
                    // Each final sentence is appended directly, with no separator.
                    result?.removeSuffix(",")?.let {
                        iLog("识别结果：$it")
                        findViewById<EditText>(R.id.linesContent)
                            .append(it)
                    } ?: iLog("未识别到结果")

                }

                "asr.ready" -> {
                    iLog("准备就绪")

                }

                "asr.error" -> {
                    iLog("识别出错的提示音")
                }

                "asr.cancel" -> {
                    iLog("取消本次识别")
                }

                "asr.finish" -> {
                    // The overlay is hidden before the error code is checked. Codes 1, 2, 3, 6, 7
                    // and 9 each show a toast, and any other code, 0 included, shows nothing.
                    stop()
                    iLog(" 一句话识别结束（可能含有错误信息）")
                    when (obj.getInt("error")) {
                        1 -> toast("网络超时")
                        2 -> toast("网络连接失败")
                        3 -> toast("音频错误")
                        6 -> toast("超时")
                        7 -> toast("没有检测到你说话，请避开嘈杂的环境等")
                        9 -> toast("缺少权限")
                    }
                }
            }
        }

    }

    /**
     * The first back press with unsaved changes shows the save prompt. Because isShowTip stays
     * true afterwards, any later back press leaves without asking again.
     */
    override fun onBackPressed() {
        if (isChange && !isShowTip) {
            isShowTip = true
            saveTipDialog.show()
            return
        }
        super.onBackPressed()
    }

    private var isShowTip = false
    /**
     * Cancel discards the changes and finishes. Save clicks the submit button, which finishes the
     * screen only if the upload succeeds.
     */
    private val saveTipDialog: Dialog by lazy {
        createDialog(this, R.layout.dialog_tici_save_tip).apply {
            val activity = this@CreateTiciActivity
            findViewById<View>(R.id.cancelSave).setOnClickListener {
                this.dismiss()
                activity.finish()
            }
            findViewById<View>(R.id.okSave).setOnClickListener {
                activity.findViewById<TextView>(R.id.linesSubmit).performClick()
                this.dismiss()
            }
        }
    }

    /**
     * Set to true by either editor's watcher and never reset here. It drives both the
     * unchanged-submit check and the back-press prompt.
     */
    private var isChange = false

    /**
     * While the overlay is visible, any touch-down anywhere stops dictation. The event is still
     * passed on, and the overlay's empty click listener keeps it from reaching the views beneath.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        if (ev?.action == MotionEvent.ACTION_DOWN && findViewById<ConstraintLayout>(R.id.ticiVoiceAnim).visibility == View.VISIBLE) {
            stop()
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Cancels any recognition still running before the listener is removed, so no event arrives
     * after the activity is gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        asr.send("asr.cancel", "{}", null, 0, 0)
        asr.unregisterListener(asrListener)
    }

    /**
     * The extra keys are shared by getIntent and the lazy readers above. The pick codes tell
     * onActivityResult which picker returned.
     */
    companion object {
        private const val PID_KEY = "pid_key"
        private const val TICI_DATA_KEY = "tici_data_k"

        private const val FILE_PATH_K = "file_path_k"
        private const val PICK_IMAGE_CODE = 1
        private const val PICK_VIDEO_CODE = 2
        /**
         * Used to create a script (bean null) or edit one. The bean travels as Gson JSON and is
         * decoded by the ticiBean property.
         */
        fun getIntent(context: Context, pid: Int, bean: TiciBean? = null): Intent {
            return Intent(context, CreateTiciActivity::class.java).apply {
                putExtra(PID_KEY, pid)
                putExtra(TICI_DATA_KEY, Gson().toJson(bean))
            }
        }

        /**
         * Used to import a script from a file path. No pid is set, so pid falls back to 0 on
         * upload.
         */
        fun getIntent(
            context: Context,
            filePath: String
        ): Intent {
            return Intent(
                context,
                CreateTiciActivity::class.java
            ).apply {
                putExtra(FILE_PATH_K, filePath)
            }
        }
    }
}
