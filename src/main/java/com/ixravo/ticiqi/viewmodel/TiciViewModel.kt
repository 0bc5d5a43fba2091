/*
 * Wraps a remote folder-and-text store behind suspend functions that a UI can call from
 * coroutines. Each request method follows one pattern. It checks AccountManager.userId, builds a
 * string form map, and posts it through NetworkUtil.sendPostSecret. It then resumes the suspended
 * caller with exactly one ResponseBean: OK, data, the server's "msg", or an error message.
 * getAllTexts chains getFolders and getTexts, and the lambda properties let UI code share
 * behaviour through this ViewModel.
 */
package com.ixravo.ticiqi.viewmodel

import androidx.lifecycle.ViewModel
import com.norritra.sign.AccountManager
import com.ixravo.ticiqi.bean.DirBean
import com.ixravo.ticiqi.bean.TiciBean
import com.xyzz.myutils.bean.NetWorkListDataBean
import com.xyzz.myutils.bean.ResponseBean
import com.xyzz.myutils.utils.NetworkUtil
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import org.json.JSONObject

/**
 * Holds no network state of its own; every call reads the logged-in user from AccountManager at
 * the moment it runs.
 */
class TiciViewModel : ViewModel(){
    /**
     * Nullable slot that this class never invokes, so its meaning and return value are up to the
     * code that sets and calls it.
     */
    var onBackPressed:(()->Boolean)? = null
    /**
     * Optional callback that receives a folder name; nothing in this class calls it, and createDir
     * does not go through it.
     */
    var createDirAction:((name:String)->Unit)? = null
    /**
     * Optional callback with no arguments, likewise only stored here for other code to set and
     * invoke.
     */
    var createTiciAction:(()->Unit)? = null

    /**
     * dirCode is sent as "pid" and defaults to "0". f_id is interpolated into a string, so a null
     * value is sent as the text "null" rather than being left out.
     */
    suspend fun createDir(
        name:String,
        dirCode:String = "0",
        f_id:String? = null,
    ) : ResponseBean<Unit> {
        // suspendCoroutine bridges the callback-based NetworkUtil API. The caller stays suspended
        // until one of the resume calls below runs.
        return suspendCoroutine<ResponseBean<Unit>> { continuation ->
            if (AccountManager.userId == null) {
                // Without a user id no request is sent, and the caller gets an error at once.
                continuation.resume(ResponseBean.error("请先登录"))
            }else {
                val map = mapOf(
                    "pid" to dirCode,
                    "user_id" to "${AccountManager.userId}",
                    "name" to name,
                    "f_id" to "$f_id",
                )
                NetworkUtil.sendPostSecret(
                    "http://api.prompter.example/prompt/index/creatorFolder",
                    map,
                    success = {
                        try {
                            val jsonObject = JSONObject(it)
                            // Only a JSON "code" of 200 counts as success; any other code passes
                            // the server's "msg" string through as the error.
                            if (jsonObject.getInt("code") == 200) {
                                continuation.resume(ResponseBean.OK)
                            } else {
                                continuation.resume(ResponseBean.error(jsonObject.getString("msg")))
                            }
                        } catch (e: Exception) {
                            // A body that is not JSON, or lacks "code" or "msg", lands here, and
                            // the raw body text is appended to the error for inspection.
                            continuation.resume(ResponseBean.error("格式异常,$it"))
                        }
                    },
                    error = {
                        continuation.resume(ResponseBean.error("$it"))
                    }
                )
            }
        }
    }

    /**
     * Sends a title and body into folder fo_id, which defaults to "0". When tid is given, the same
     * endpoint receives a "t_id" field too.
     */
    suspend fun uploadText(
        title:String,
        text:String,
        fo_id:String = "0",
        tid:Int? = null,
    ) : ResponseBean<Unit> {
        return suspendCoroutine { continuation ->
            if (AccountManager.userId == null) {
                continuation.resume(ResponseBean.error("请先登录"))
            }else {
                // The map is mutable so that the optional "t_id" entry can be added after it is
                // built.
                val map = mutableMapOf(
                    "title" to title,
                    "text" to text,
                    "user_id" to "${AccountManager.userId}",
                    "fo_id" to fo_id,

                )
                // For example, tid = 5 adds "t_id" = "5", while tid = null sends only the four
                // base fields.
                if (tid != null){
                    map["t_id"] = tid.toString()
                }
                NetworkUtil.sendPostSecret(
                    "http://api.prompter.example/prompt/index/uploadText",
                    map,
                    success = {
                        try {
                            val jsonObject = JSONObject(it)
                            if (jsonObject.getInt("code") == 200) {
                                continuation.resume(ResponseBean.OK)
                            } else {
                                continuation.resume(ResponseBean.error(jsonObject.getString("msg")))
                            }
                        } catch (e: Exception) {
                            continuation.resume(ResponseBean.error("格式异常,$it"))
                        }
                    },
                    error = {
                        continuation.resume(ResponseBean.error("$it"))
                    }
                )
            }
        }
    }

    /**
     * Returns the user's folders as DirBean objects parsed from the same response body whose
     * "code" was just checked.
     */
    suspend fun getFolders() : ResponseBean<List<DirBean>>{
        return suspendCoroutine { continuation ->
            if (AccountManager.userId == null) {
                continuation.resume(ResponseBean.error("请先登录"))
            }else {
                val map = mapOf(
                    "user_id" to "${AccountManager.userId}",
                )
                NetworkUtil.sendPostSecret(
                    "http://api.prompter.example/prompt/index/getFolders",
                    map,
                    success = {
                        try {
                            val jsonObject = JSONObject(it)
                            if (jsonObject.getInt("code") == 200) {
                               // The body is parsed a second time into a typed list. A null "data"
                               // becomes an empty list, so a successful result never carries a
                               // null list.
                               val bean = NetWorkListDataBean.toNetWorkBean(it,DirBean::class.java)
                                continuation.resume(ResponseBean.okData(bean.data ?: emptyList()))
                            } else {
                                continuation.resume(ResponseBean.error(jsonObject.getString("msg")))
                            }
                        } catch (e: Exception) {
                            continuation.resume(ResponseBean.error("格式异常,$it"))
                        }
                    },
                    error = {
                        continuation.resume(ResponseBean.error("$it"))
                    }
                )
            }
        }
    }

    /**
     * Fetches the texts stored under one folder id, which is converted to its decimal string for
     * the form.
     */
    suspend fun getTexts(f_id: Int): ResponseBean<List<TiciBean>> {
        return suspendCoroutine { continuation ->
            if (AccountManager.userId == null) {
                continuation.resume(ResponseBean.error("请先登录"))
            }else {
                val map = mapOf(
                    "user_id" to "${AccountManager.userId}",
                    "f_id" to "$f_id",
                )
                NetworkUtil.sendPostSecret(
                    "http://api.prompter.example/prompt/index/getTexts",
                    map,
                    success = {
                        try {
                            val jsonObject = JSONObject(it)
                            if (jsonObject.getInt("code") == 200) {
                                val bean = NetWorkListDataBean.toNetWorkBean(it,TiciBean::class.java)
                                continuation.resume(ResponseBean.okData(bean.data ?: emptyList()))
                            } else {
                                continuation.resume(ResponseBean.error(jsonObject.getString("msg")))
                            }
                        } catch (e: Exception) {
                            continuation.resume(ResponseBean.error("格式异常,$it"))
                        }
                    },
                    error = {
                        continuation.resume(ResponseBean.error("$it"))
                    }
                )
            }
        }
    }

    /**
     * Collects texts from folder "0" plus every folder that getFolders reports. It returns a flat
     * list, and never fails as a whole.
     */
    suspend fun getAllTexts():List<TiciBean>{
        val foldersBean = getFolders()
        // Folder 0 is always queried, even when getFolders fails or the user is not logged in.
        val list = arrayListOf(
            0
        )
        // If getFolders fails, only folder 0 is queried. For example, folders with ids 3 and 7
        // give the list [0, 3, 7].
        if (foldersBean.isSuccess()){
            list.addAll(
                foldersBean.data?.map {
                    it.id
                } ?: emptyList()
            )
        }
        // The getTexts calls run one after another, in list order, because map calls each suspend
        // function in sequence. Three ids therefore mean three sequential requests.
        val textsBeans = list.map { getTexts(it) }
        // If folder 3 succeeds but 0 and 7 fail, the result is just folder 3's texts in order. If
        // every request fails, the result is an empty list.
        return if (textsBeans.any {it.isSuccess()}){
            textsBeans.flatMap {
                (it.data ?: emptyList())
            }
        }else{
            emptyList()
        }
    }

    /**
     * Deletes one folder by id; the id is sent wrapped in square brackets, as shown below.
     */
    suspend fun deleteDir(f_id:String) : ResponseBean<Unit>{
        return suspendCoroutine { continuation ->
            if (AccountManager.userId == null) {
                continuation.resume(ResponseBean.error("请先登录"))
            }else {
                // f_id is wrapped as a one-element bracketed list, so "12" is sent as "[12]".
                val map = mapOf(
                    "user_id" to "${AccountManager.userId}",
                    "f_id" to "[$f_id]",
                )
                NetworkUtil.sendPostSecret(
                    "http://api.prompter.example/prompt/index/delfolder",
                    map,
                    success = {
                        try {
                            val jsonObject = JSONObject(it)
                            if (jsonObject.getInt("code") == 200) {
                                continuation.resume(ResponseBean.OK)
                            } else {
                                continuation.resume(ResponseBean.error(jsonObject.getString("msg")))
                            }
                        } catch (e: Exception) {
                            continuation.resume(ResponseBean.error("格式异常,$it"))
                        }
                    },
                    error = {
                        continuation.resume(ResponseBean.error("$it"))
                    }
                )
            }
        }
    }

    /**
     * Deletes one text by id, using the same bracket wrapping as deleteDir.
     */
    suspend fun deleteTici(t_id:String) : ResponseBean<Unit>{
        return suspendCoroutine { continuation ->
            if (AccountManager.userId == null) {
                continuation.resume(ResponseBean.error("请先登录"))
            }else {
                // t_id "8" is sent as "[8]". The caller passes a bare id and must not add its own
                // brackets.
                val map = mapOf(
                    "user_id" to "${AccountManager.userId}",
                    "t_id" to "[$t_id]",
                )
                NetworkUtil.sendPostSecret(
                    "http://api.prompter.example/prompt/index/delText",
                    map,
                    success = {
                        try {
                            val jsonObject = JSONObject(it)
                            if (jsonObject.getInt("code") == 200) {
                                continuation.resume(ResponseBean.OK)
                            } else {
                                continuation.resume(ResponseBean.error(jsonObject.getString("msg")))
                            }
                        } catch (e: Exception) {
                            continuation.resume(ResponseBean.error("格式异常,$it"))
                        }
                    },
                    error = {
                        continuation.resume(ResponseBean.error("$it"))
                    }
                )
            }
        }
    }

    /**
     * Posts a text id and a folder id to the modifiedSort endpoint. t_id defaults to "0" when the
     * caller does not supply one.
     */
    suspend fun moveTici(f_id:String,t_id:String = "0"):ResponseBean<Unit>{
        return suspendCoroutine { continuation ->
            if (AccountManager.userId == null) {
                continuation.resume(ResponseBean.error("请先登录"))
            }else {
                // Unlike the delete calls, both ids here are sent as plain strings without
                // brackets.
                val map = mapOf(
                    "f_id" to f_id,
                    "user_id" to "${AccountManager.userId}",
                    "t_id" to t_id
                )
                NetworkUtil.sendPostSecret(
                    "http://api.prompter.example/prompt/index/modifiedSort",
                    map,
                    success = {
                        try {
                            val jsonObject = JSONObject(it)
                            if (jsonObject.getInt("code") == 200) {
                                continuation.resume(ResponseBean.OK)
                            } else {
                                continuation.resume(ResponseBean.error(jsonObject.getString("msg")))
                            }
                        } catch (e: Exception) {
                            continuation.resume(ResponseBean.error("格式异常,$it"))
                        }
                    },
                    error = {
                        continuation.resume(ResponseBean.error("$it"))
                    }
                )
            }
        }
    }
}
