/*
 * Reads the file off the main thread, builds an encoded object path from the key and file name,
 * posts the bytes through NetworkUtil and suspends until the storage answers, turning its JSON
 * into the URL or an exception.
 */
package com.norritra.common

import com.xyzz.myutils.utils.NetworkUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File
import java.net.URLEncoder
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

/**
 * Client for the object storage (Baidu BOS, bucket endpoint [ENDPOINT]): stores a file under a key
 * prefix and hands back the public URL the storage answers, for services that fetch it by URL.
 */
object BDOS {
    private const val ENDPOINT = "https://bj.bcebos.com/bos"

    /**
     * Uploads [file] as `<key>/<file name>` and returns its public URL. Throws when the file cannot
     * be read, the upload fails, or the answer carries no URL.
     */
    suspend fun uploadFile(file: File, key: String): String {
        val bytes = withContext(Dispatchers.IO) { file.readBytes() }
        // Empty segments are dropped and each segment is encoded on its own so slashes stay
        // separators: key "a//b/" and file "x y.mp3" give "a/b/x%20y.mp3".
        val path = (key.split('/') + file.name).filter { it.isNotEmpty() }.joinToString("/") { segment(it) }
        return suspendCoroutine { continuation ->
            NetworkUtil.request(
                "$ENDPOINT/$path",
                "application/octet-stream",
                bytes,
                success = { body ->
                    val url = try {
                        // An unparseable body and a missing url both end as an empty string, which
                        // the check below turns into a failure carrying the body.
                        JSONObject(body).optString("url")
                    } catch (e: Exception) {
                        ""
                    }
                    if (url.isNotEmpty()) {
                        continuation.resume(url)
                    } else {
                        continuation.resumeWithException(Exception("上传失败,$body"))
                    }
                },
                error = { continuation.resumeWithException(Exception("上传失败,$it")) },
            )
        }
    }

    /**
     * URLEncoder writes spaces as "+", which a path would keep literally, hence the swap to %20.
     */
    private fun segment(s: String) = URLEncoder.encode(s, "UTF-8").replace("+", "%20")
}
