/*
 * Every call funnels into request, which runs on a cached thread pool, posts the bytes, reads the
 * body and hands one Result back through the main-thread handler.
 */
package com.xyzz.myutils.utils

import android.os.Handler
import android.os.Looper
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors

/**
 * The one HTTP client. Requests run off the main thread; exactly one of success (the body) or
 * error (the failure's message) is called, on the main thread.
 * The system property [BASE_PROPERTY] (for example http://127.0.0.1:8080) replaces the scheme,
 * host and port of every request; unset, the URLs go out as written.
 */
object NetworkUtil {
    const val BASE_PROPERTY = "ticiqi.server"
    private val executor = Executors.newCachedThreadPool()
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    fun resolve(url: String): String {
        // With the property unset the url is returned as it is; set, the base keeps the url's path
        // and query, so a url ending in /a?b=1 becomes the base followed by /a?b=1.
        val base = System.getProperty(BASE_PROPERTY)?.trimEnd('/') ?: return url
        val u = URL(url)
        return base + u.file
    }

    /**
     * Forwards to sendPost as form parameters.
     */
    fun sendPostSecret(url: String, params: Map<String, String>, success: (String) -> Unit, error: (String?) -> Unit) =
        sendPost(url, success, error, params)

    fun sendPost(
        url: String,
        success: (String) -> Unit,
        error: (String?) -> Unit,
        params: Map<String, String>? = null,
        json: JSONObject? = null,
    ) {
        // json wins when given; with neither, the body is an empty form.
        val body = if (json != null) json.toString() else form(params ?: emptyMap())
        val type = if (json != null) "application/json" else "application/x-www-form-urlencoded"
        request(url, type, body.toByteArray(), success, error)
    }

    fun request(url: String, contentType: String, body: ByteArray, success: (String) -> Unit, error: (String?) -> Unit) {
        executor.execute {
            val result = try {
                val conn = URL(resolve(url)).openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.connectTimeout = 15000
                conn.readTimeout = 30000
                conn.setRequestProperty("Content-Type", "$contentType; charset=utf-8")
                conn.outputStream.use { it.write(body) }
                val code = conn.responseCode
                // Non-2xx answers read the error stream, which may be absent; that case yields an
                // empty text.
                val stream = if (code in 200..299) conn.inputStream else conn.errorStream
                val text = stream?.bufferedReader()?.use { it.readText() } ?: ""
                // A 404 with body x fails as "HTTP 404 x".
                if (code in 200..299) Result.success(text) else Result.failure(Exception("HTTP $code $text"))
            } catch (e: Exception) {
                Result.failure(e)
            }
            mainHandler.post {
                // Exceptions without a message fall back to their toString.
                result.fold(success, { error(it.message ?: it.toString()) })
            }
        }
    }

    /**
     * Form encoding turns {"a b": "c&d"} into a+b=c%26d.
     */
    private fun form(params: Map<String, String>) = params.entries.joinToString("&") {
        URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value, "UTF-8")
    }
}
