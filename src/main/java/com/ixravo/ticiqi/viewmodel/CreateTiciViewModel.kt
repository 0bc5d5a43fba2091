/*
 * Wraps three jobs in suspend functions: reading text from an image with the OCR SDK,
 * speech-to-text through an HTTP service, and copying a media file's audio track into an MPEG-4
 * file. Each callback API is turned into a suspend function with suspendCoroutine and resumed
 * once, either by its success callback or its error callback. Speech-to-text takes two steps:
 * createAudioToText uploads the file and returns a task id, which is then passed to
 * queryAudioToText to read the status and text. Both steps share a cached access token that
 * getToken fills the first time one is needed.
 */
package com.ixravo.ticiqi.viewmodel

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import androidx.lifecycle.ViewModel
import com.baidu.ocr.sdk.OCR
import com.baidu.ocr.sdk.OnResultListener
import com.baidu.ocr.sdk.exception.OCRError
import com.baidu.ocr.sdk.model.GeneralBasicParams
import com.baidu.ocr.sdk.model.GeneralResult
import com.norritra.common.BDOS
import com.xyzz.myutils.show.iLog
import com.xyzz.myutils.utils.MyUtils
import com.xyzz.myutils.utils.NetworkUtil
import kotlinx.coroutines.coroutineScope
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlin.math.abs

class CreateTiciViewModel : ViewModel() {

    /**
     * Cached token, set only by getToken and never cleared in this class, so later create and
     * query calls reuse it without a refresh.
     */
    private var access_token: String? = null

    /**
     * Resumes with every recognized word line, each followed by a newline; a null result or an
     * empty word list gives an empty string, and an SDK error resumes with an exception carrying
     * the error message.
     */
    suspend fun recognizeText(file: File) = suspendCoroutine<String> { continuation ->
        val params = GeneralBasicParams()

        // Asks the OCR service to detect the image's orientation before reading it.
        params.detectDirection = true
        params.imageFile = file
        OCR.getInstance(MyUtils.application).recognizeGeneralBasic(
            params,
            object : OnResultListener<GeneralResult> {
                override fun onResult(result: GeneralResult?) {
                    val temp = StringBuilder()
                    result?.wordList?.forEach {
                        temp.append(it.words + "\n")
                    }

                    continuation.resume(temp.toString())
                }

                override fun onError(error: OCRError?) {
                    iLog("识别失败,code:${error?.errorCode},msg:${error?.message}")
                    continuation.resumeWithException(Exception(error?.message))
                }

            }
        )

    }

    /**
     * Fetches a token with the client-credentials grant. On success the token is stored in
     * access_token before resuming; a reply without access_token fails with its error_description
     * text.
     */
    private suspend fun getToken() = suspendCoroutine<String> { continuation ->
        NetworkUtil.sendPost(
            "https://aip.baidubce.com/oauth/2.0/token", {
                val json = JSONObject(it)
                if (json.has("access_token")) {
                    val temp = json.getString("access_token")
                    access_token = temp

                    continuation.resume(temp)
                } else {
                    continuation.resumeWithException(Exception(json.getString("error_description")))
                }
            }, {
                continuation.resumeWithException(Exception(it))
            }, mapOf(
                "grant_type" to "client_credentials",
                "client_id" to "YOUR_CLIENT_ID",
                "client_secret" to "YOUR_CLIENT_SECRET"
            )
        )
    }

    suspend fun createAudioToText(file: File): String = coroutineScope {
        // The upload runs before any token is requested, and the token is fetched only when none
        // is cached. The result is the task id returned by the private overload.
        val url = BDOS.uploadFile(file, "audio-to-text-link")
        val token = access_token ?: getToken()

        createAudioToText(url, token)

    }

    /**
     * 创建语音识别文字任务
     */
    private suspend fun createAudioToText(audioUrl: String, token: String) =
        suspendCoroutine<String> { continuation ->
            // 请求url

            val url = "https://aip.baidubce.com/rpc/2.0/aasr/v1/create" + "?access_token=" + token
// 请求参数

            val params = JSONObject()
            params.put("speech_url", audioUrl)
            // The format and rate fields are fixed, so every uploaded file is described to the
            // service as mp3 sampled at 16000 Hz.
            params.put("format", "mp3")
            params.put("pid", "80001")
            params.put("rate", "16000")


            NetworkUtil.sendPost(
                url, {
                    val json = JSONObject(it)
                    // A reply that contains task_id counts as success; otherwise error_msg becomes
                    // the exception text.
                    if (json.has("task_id")) {
                        continuation.resume(json.getString("task_id"))
                    } else {
                        continuation.resumeWithException(Exception(json.getString("error_msg")))
                    }
                }, {
                    continuation.resumeWithException(Exception("$it"))
                }, null, params
            )

        }

    /**
     * 查询语音识别文字任务
     */
    suspend fun queryAudioToText(taskId: String): AudioToTextBean? = coroutineScope {
        // Uses the same cached-token rule as createAudioToText.
        val token = access_token ?: getToken()
        queryAudioToText(taskId, token)
    }

    /**
     * Sends a one-element task_ids array and reads only the first entry of tasks_info. It resumes
     * with null when tasks_info is empty, with a bean holding null text for any status other than
     * Success or when result is missing, and otherwise with the joined text; for example, result
     * ["ab","cd"] gives "ab\ncd\n".
     */
    private suspend fun queryAudioToText(taskId: String, token: String) =
        suspendCoroutine<AudioToTextBean?> { continuation ->
            // 请求url
            val url = "https://aip.baidubce.com/rpc/2.0/aasr/v1/query" + "?access_token=" + token
            val taskIds = JSONArray()
            taskIds.put(taskId)
// 请求参数
            val params = JSONObject()
            params.put("task_ids", taskIds)
// 请求

            NetworkUtil.sendPost(
                url, {

                    val json = JSONObject(it)
                    if (json.has("tasks_info")) {
                        val array = json.getJSONArray("tasks_info")
                        if (array.length() > 0) {
                            val taskBean = array.getJSONObject(0)
                            val status = taskBean.getString("task_status")
                            if (status == "Success") {
                                val taskRes = taskBean.getJSONObject("task_result")
                                if (taskRes.has("result")) {
                                    val resultArray = taskRes.getJSONArray("result")
                                    val builder = StringBuilder()
                                    for (i in 0 until resultArray.length()) {
                                        builder.append(resultArray.getString(i) + "\n")
                                    }

                                    continuation.resume(
                                        AudioToTextBean(
                                            status, builder.toString()
                                        )
                                    )


                                } else {
                                    continuation.resume(AudioToTextBean(status, null))
                                }
                            } else {
                                continuation.resume(AudioToTextBean(status, null))
                            }
                        } else {
                            continuation.resume(null)
                        }
                    } else {
                        // A reply without tasks_info is treated as an error response.
                        continuation.resumeWithException(Exception(json.getString("error_msg")))
                    }
                }, {
                    continuation.resumeWithException(Exception("$it"))
                }, null, params
            )

        }

    /**
     * 从媒体中分离出音频文件
     */
    fun generateMediaAudio(path: String, outAudioFile: File): Boolean {
        // Copies audio samples without re-encoding them. Returns false when no audio track exists
        // or when muxing throws.
        val mediaExtractor = MediaExtractor()
        try {
            // If setting the source fails, the exception is only printed and execution continues
            // to the track scan.
            mediaExtractor.setDataSource(path)
        } catch (e: IOException) {
            e.printStackTrace()
        }
        val trackCount = mediaExtractor.trackCount

        var audioTrackIndex = 0
        var audioFormat: MediaFormat? = null
        var duration: Long = 0
        // Every track is scanned, so when several are audio the last one is used. Each audio track
        // is briefly selected to read two sample times, and their gap becomes duration; for
        // example, samples at 0 and 23219 µs give a duration of 23219.
        for (i in 0 until trackCount) {
            val trackFormat = mediaExtractor.getTrackFormat(i)
            val mime = trackFormat.getString(MediaFormat.KEY_MIME)
            if (mime?.startsWith("audio") == true) {
                audioTrackIndex = i
                audioFormat = trackFormat
                mediaExtractor.selectTrack(audioTrackIndex)
                // 相邻两帧的时间差作为每帧时长
                val firstSampleTime = mediaExtractor.sampleTime
                mediaExtractor.advance()
                duration = abs(mediaExtractor.sampleTime - firstSampleTime)
                mediaExtractor.unselectTrack(audioTrackIndex)
            }
        }
        if (audioFormat == null) {
            mediaExtractor.release()
            return false
        }
        if (outAudioFile.exists()) {
            outAudioFile.delete()
        }
        var mediaMuxer: MediaMuxer? = null
        return try {
            mediaMuxer =
                MediaMuxer(outAudioFile.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            // addTrack has to come before start(), and the index it returns tags each sample
            // written below.
            val muxerTrackIndex = mediaMuxer.addTrack(audioFormat)
            // 打开
            mediaMuxer.start()
// 音轨信息
            val bufferInfo = MediaCodec.BufferInfo()
            // Timestamps are built here rather than copied: they start at 0 and grow by duration
            // before each write, so the first two samples are stamped 23219 and 46438 µs in the
            // example above.
            bufferInfo.presentationTimeUs = 0
            mediaExtractor.selectTrack(audioTrackIndex)
// 音轨数据转封装
            val buffer: ByteBuffer = ByteBuffer.allocate(100 * 1024)
            while (true) {
                val sampleSize = mediaExtractor.readSampleData(buffer, 0)
                if (sampleSize == -1) {
                    break
                }
                bufferInfo.offset = 0
                bufferInfo.size = sampleSize
                bufferInfo.flags = mediaExtractor.sampleFlags
                bufferInfo.presentationTimeUs += duration
                mediaMuxer.writeSampleData(muxerTrackIndex, buffer, bufferInfo)
                mediaExtractor.advance()
            }

// 释放资源
            mediaExtractor.release()
            // stop runs before release so that the container is finalized.
            mediaMuxer.stop()
            mediaMuxer.release()
            true
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
            mediaExtractor.release()
            mediaMuxer?.release()
            false
        }
    }
}
