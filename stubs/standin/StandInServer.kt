/*
 * Stand-in for every server the app talks to, so the app can run against something real in tests:
 *  - the content API (http://api.prompter.example/prompt/index/...: folders and texts per user),
 *  - the account API and feedback (/prompt/user/...),
 *  - the pay API (https://api.paysvc.example: plans, Alipay/WeChat orders, the paid notification),
 *  - Baidu AI (https://aip.baidubce.com: OAuth token, aasr long-audio recognition tasks),
 *  - Baidu object storage (https://bj.bcebos.com/bos/...).
 * One JDK HttpServer on 127.0.0.1 answers them all by path (NetworkUtil maps every host to it when the
 * "ticiqi.server" system property holds [base]). All state is in memory and belongs to one instance.
 * What an uploaded recording "says" is set by the test through [speak] (the test plays the speaker).
 */
package standin

import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class StandInServer private constructor(private val http: HttpServer, private val pool: ExecutorService) {
    data class User(val id: Int, val way: String, val openid: String, var nick: String, var avatar: String,
                    var vipExpire: LocalDateTime? = null, var permanent: Boolean = false) {
        val isVip get() = permanent || vipExpire?.isAfter(LocalDateTime.now()) == true
    }
    data class Folder(val id: Int, val userId: Int, var pid: Int, var name: String, val time: String)
    data class Text(val id: Int, val userId: Int, var folderId: Int, var title: String, var text: String,
                    val tacitly: Int, var time: String)
    data class Feedback(val userId: Int?, val content: String, val time: String)

    private class Plan(val id: Int, val name: String, val describe: String, val nowPrice: Double,
                       val originalPrice: Double, val months: Int)
    private class Order(val tradeNo: String, val userId: Int, val plan: Plan, var paid: Boolean = false)
    private class Stored(val bytes: ByteArray, val transcript: String?)
    private class Task(val path: String, var queries: Int = 0)
    private class Fail(val code: Int, msg: String) : Exception(msg)
    private class Reply(val status: Int, val body: ByteArray, val type: String = "application/json; charset=utf-8")

    val base = "http://127.0.0.1:${http.address.port}"

    private val lock = Any()
    private val gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()
    private val users = LinkedHashMap<Int, User>()
    private val folders = LinkedHashMap<Int, Folder>()
    private val texts = LinkedHashMap<Int, Text>()
    private val feedbacks = ArrayList<Feedback>()
    private val orders = HashMap<String, Order>()
    private val objects = HashMap<String, Stored>()
    private val tokens = HashSet<String>()
    private val tasks = HashMap<String, Task>()
    private var nextUser = 10001
    private var nextFolder = 1
    private var nextText = 1
    private var speech: String? = null
    private val plans = listOf(
        Plan(1, "月度会员", "1个月会员", 18.0, 30.0, 1),
        Plan(2, "季度会员", "3个月会员", 45.0, 45.0, 3),
        Plan(3, "年度会员", "12个月会员", 128.0, 128.0, 12),
    )

    fun stop() { http.stop(0); pool.shutdownNow() }

    /** What the NEXT uploaded recording says; an upload with nothing spoken has no transcript. */
    fun speak(text: String) = synchronized(lock) { speech = text }

    // Read access for tests (snapshots).
    fun user(id: Int): User? = synchronized(lock) { users[id]?.copy() }
    fun folders(userId: Int): List<Folder> = synchronized(lock) { folders.values.filter { it.userId == userId }.map { it.copy() } }
    fun texts(userId: Int): List<Text> = synchronized(lock) { texts.values.filter { it.userId == userId }.map { it.copy() } }
    fun feedback(): List<Feedback> = synchronized(lock) { feedbacks.toList() }

    private fun handle(ex: HttpExchange) {
        val reply = try {
            val body = ex.requestBody.readBytes()
            val type = ex.requestHeaders.getFirst("Content-Type").orEmpty()
            val p = HashMap<String, String>()
            form(ex.requestURI.rawQuery, p)
            if (type.startsWith("application/x-www-form-urlencoded") && !ex.requestURI.path.startsWith("/bos/")) {
                form(String(body, Charsets.UTF_8), p)
            }
            synchronized(lock) { route(ex.requestMethod, ex.requestURI.path, p, body, type) }
        } catch (e: Fail) {
            Reply(400, json(mapOf("code" to e.code, "msg" to e.message)))
        } catch (e: Exception) {
            Reply(500, json(mapOf("code" to 500, "msg" to "${e.message}")))
        }
        ex.responseHeaders.set("Content-Type", reply.type)
        ex.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        ex.responseBody.use { it.write(reply.body) }
    }

    private fun route(method: String, path: String, p: Map<String, String>, body: ByteArray, type: String): Reply {
        val name = path.substringAfterLast('/')
        return when {
            path.startsWith("/bos/") -> storage(method, path, body)
            path in listOf("/prompt/index/vipList", "/prompt/index/sendAliPay", "/prompt/index/sendWexinPay", "/prompt/pay/notify") ->
                ok(guard("errorCode", 1) { pay(name, p) })
            path.startsWith("/prompt/index/") -> ok(guard("code") { content(name, p) })
            path.startsWith("/prompt/user/") -> ok(guard("code") { account(name, p) })
            path == "/oauth/2.0/token" -> ok(token(p))
            path == "/rpc/2.0/aasr/v1/create" || path == "/rpc/2.0/aasr/v1/query" -> {
                val req = if (type.startsWith("application/json")) JsonParser.parseString(String(body, Charsets.UTF_8)).asJsonObject else null
                ok(if (p["access_token"] !in tokens) mapOf("error_code" to 110, "error_msg" to "Access token invalid or no longer valid")
                   else if (name == "create") aasrCreate(req) else aasrQuery(req))
            }
            else -> Reply(404, json(mapOf("code" to 404, "msg" to "no such path: $path")))
        }
    }

    /** Runs [block]; a [Fail] becomes {key: code, msg} (with [code] overriding the Fail's own code when given). */
    private fun guard(key: String, code: Int? = null, block: () -> Map<String, Any?>): Map<String, Any?> =
        try { block() } catch (e: Fail) { mapOf(key to (code ?: e.code), "msg" to e.message) }

    // ---- content API -------------------------------------------------------------------------------
    private fun content(name: String, p: Map<String, String>): Map<String, Any?> {
        val u = userOf(p)
        return when (name) {
            "creatorFolder" -> {
                val title = p["name"]?.trim().orEmpty()
                if (title.isEmpty()) throw Fail(400, "请输入文件夹名字")
                val fid = p["f_id"]
                if (fid.isNullOrEmpty() || fid == "null") {
                    val f = Folder(nextFolder++, u.id, folderId(p["pid"] ?: "0", u), title, now())
                    folders[f.id] = f
                    done("创建成功", mapOf("id" to f.id))
                } else {
                    val f = folderOf(fid, u)
                    f.name = title
                    done("修改成功", mapOf("id" to f.id))
                }
            }
            "uploadText" -> {
                val text = p["text"].orEmpty()
                if (text.isEmpty()) throw Fail(400, "请输入内容")
                val title = p["title"]?.takeIf { it.isNotBlank() } ?: "无标题"
                val fo = folderId(p["fo_id"] ?: "0", u)
                val tid = p["t_id"]
                if (tid.isNullOrEmpty() || tid == "null") {
                    val t = Text(nextText++, u.id, fo, title, text, 0, now())
                    texts[t.id] = t
                    done("创建成功", mapOf("id" to t.id))
                } else {
                    val t = textOf(tid, u)
                    t.title = title; t.text = text; t.folderId = fo; t.time = now()
                    done("修改成功", mapOf("id" to t.id))
                }
            }
            "getFolders" -> done("ok", tree(u.id, 0))
            "getTexts" -> {
                val f = folderId(p["f_id"] ?: "0", u)
                done("ok", texts.values.filter { it.userId == u.id && it.folderId == f }.map {
                    mapOf("id" to it.id, "tacitly" to it.tacitly, "title" to it.title, "text" to it.text, "f_id" to it.folderId, "time" to it.time)
                })
            }
            "delfolder" -> {
                val doomed = ids(p["f_id"]).map { folderOf(it.toString(), u) }
                doomed.forEach { removeFolder(it.id) }
                done("删除成功")
            }
            "delText" -> {
                val doomed = ids(p["t_id"]).map { textOf(it.toString(), u) }
                doomed.forEach { texts.remove(it.id) }
                done("删除成功")
            }
            "modifiedSort" -> {
                val t = textOf(p["t_id"], u)
                t.folderId = folderId(p["f_id"] ?: throw Fail(400, "缺少目标文件夹"), u)
                done("移动成功")
            }
            else -> throw Fail(404, "no such path: $name")
        }
    }

    private fun userOf(p: Map<String, String>): User {
        val id = p["user_id"]?.toIntOrNull() ?: throw Fail(401, "请先登录")
        return users[id] ?: throw Fail(404, "用户不存在")
    }

    private fun folderOf(raw: String?, u: User): Folder =
        raw?.toIntOrNull()?.let { folders[it] }?.takeIf { it.userId == u.id } ?: throw Fail(404, "文件夹不存在")

    /** "0" is the root; any other value must be one of the user's folders. */
    private fun folderId(raw: String, u: User) = if (raw == "0") 0 else folderOf(raw, u).id

    private fun textOf(raw: String?, u: User): Text =
        raw?.toIntOrNull()?.let { texts[it] }?.takeIf { it.userId == u.id } ?: throw Fail(404, "文本不存在")

    /** "[3]" or "[3,4]" → ids. */
    private fun ids(raw: String?): List<Int> {
        val inner = raw?.trim()?.removePrefix("[")?.removeSuffix("]")?.trim() ?: ""
        if (inner.isEmpty()) throw Fail(400, "缺少id")
        return inner.split(',').map { it.trim().trim('"').toIntOrNull() ?: throw Fail(400, "id格式错误: $raw") }
    }

    private fun tree(userId: Int, pid: Int): List<Map<String, Any?>> =
        folders.values.filter { it.userId == userId && it.pid == pid }.map {
            mapOf("id" to it.id, "pid" to it.pid, "name" to it.name, "time" to it.time, "childs" to tree(userId, it.id))
        }

    private fun removeFolder(id: Int) {
        folders.values.filter { it.pid == id }.forEach { removeFolder(it.id) }
        texts.values.removeIf { it.folderId == id }
        folders.remove(id)
    }

    // ---- account API -------------------------------------------------------------------------------
    private fun account(name: String, p: Map<String, String>): Map<String, Any?> = when (name) {
        "login" -> {
            val way = p["way"].orEmpty()
            val openid = when (way) {
                "qq" -> p["openid"].orEmpty()
                // WeChat's code exchange stands in here: the same code is the same WeChat identity.
                "wechat" -> "wx_" + digest(p["code"]?.takeIf { it.isNotBlank() } ?: throw Fail(400, "缺少code")).take(24)
                else -> throw Fail(400, "不支持的登录方式: $way")
            }
            if (openid.isBlank()) throw Fail(400, "缺少openid")
            val u = users.values.firstOrNull { it.way == way && it.openid == openid }
                ?: User(nextUser++, way, openid, "", "").also { users[it.id] = it }
            p["nick"]?.takeIf { it.isNotBlank() }?.let { u.nick = it }
            if (u.nick.isEmpty()) u.nick = "用户${u.id}"
            p["avatar"]?.takeIf { it.isNotBlank() }?.let { u.avatar = it }
            done("登录成功", userJson(u))
        }
        "info" -> done("ok", userJson(userOf(p)))
        "cancel" -> {
            val u = userOf(p)
            folders.values.removeIf { it.userId == u.id }
            texts.values.removeIf { it.userId == u.id }
            users.remove(u.id)
            done("注销成功")
        }
        "feedback" -> {
            val content = p["content"]?.trim().orEmpty()
            if (content.isEmpty()) throw Fail(400, "请输入反馈内容")
            val uid = p["user_id"]?.takeIf { it != "null" && it.isNotEmpty() }?.let { userOf(p).id }
            feedbacks += Feedback(uid, content, now())
            done("提交成功")
        }
        else -> throw Fail(404, "no such path: $name")
    }

    private fun userJson(u: User) = mapOf(
        "user_id" to u.id, "user_nick" to u.nick, "user_avatar" to u.avatar,
        "user_vipExpire" to (u.vipExpire?.format(TIME) ?: ""),
        "is_vip" to if (u.isVip) 1 else 0, "is_permanent" to if (u.permanent) 1 else 0,
    )

    // ---- pay API -----------------------------------------------------------------------------------
    private fun pay(name: String, p: Map<String, String>): Map<String, Any?> = when (name) {
        "vipList" -> {
            if (p["type_kind"].isNullOrEmpty()) throw Fail(1, "缺少type_kind")
            paid(plans.map {
                mapOf("id" to it.id, "name" to it.name, "describe" to it.describe, "now_price" to it.nowPrice,
                      "original_price" to it.originalPrice, "expire" to it.months)
            })
        }
        "sendAliPay" -> {
            val o = order(p)
            paid("trade_no=${enc(o.tradeNo)}&price=${enc(p["price"].orEmpty())}&body=${enc(p["body"].orEmpty())}")
        }
        "sendWexinPay" -> {
            val o = order(p)
            val r = linkedMapOf<String, Any?>(
                "appid" to "wx" + digest("appid:" + p["package_name"]).take(16),
                "partnerid" to "1900000109",
                "prepayid" to "wx" + digest("prepay:" + o.tradeNo).take(30),
                "noncestr" to UUID.randomUUID().toString().replace("-", ""),
                "timestamp" to (System.currentTimeMillis() / 1000).toString(),
                "package" to "Sign=WXPay",
            )
            // No merchant key goes into this SHA-256, unlike WeChat Pay's app signature, which is
            // computed with the merchant's API key.
            r["sign"] = digest(r.entries.sortedBy { it.key }.joinToString("&") { "${it.key}=${it.value}" }).uppercase()
            paid(mapOf("notify_url" to "https://api.paysvc.example/prompt/pay/notify", "app_response" to r))
        }
        "notify" -> {
            val o = orders[p["trade_no"].orEmpty()] ?: throw Fail(1, "订单不存在")
            if (!o.paid) {
                val u = users[o.userId] ?: throw Fail(1, "用户不存在")
                val now = LocalDateTime.now().withNano(0)
                val from = u.vipExpire?.takeIf { it.isAfter(now) } ?: now
                u.vipExpire = from.plusMonths(o.plan.months.toLong())
                o.paid = true
            }
            mapOf("errorCode" to 0, "msg" to "ok")
        }
        else -> throw Fail(1, "no such path: $name")
    }

    private fun paid(data: Any?) = mapOf("errorCode" to 0, "msg" to "ok", "responseData" to data)

    /** Checks and records an order: trade_no = name_itemId_userId_channel_payType_digits_1. */
    private fun order(p: Map<String, String>): Order {
        val tradeNo = p["trade_no"].orEmpty()
        val parts = tradeNo.split('_')
        if (parts.size != 7) throw Fail(1, "订单号格式错误")
        val plan = plans.firstOrNull { it.id == parts[1].toIntOrNull() && it.name == parts[0] } ?: throw Fail(1, "套餐不存在")
        val user = users[parts[2].toIntOrNull()] ?: throw Fail(1, "用户不存在")
        val price = p["price"]?.toDoubleOrNull() ?: throw Fail(1, "缺少价格")
        if (Math.abs(price - plan.nowPrice) > 0.001) throw Fail(1, "价格不符")
        if (orders[tradeNo]?.paid == true) throw Fail(1, "订单已支付")
        return Order(tradeNo, user.id, plan).also { orders[tradeNo] = it }
    }

    // ---- Baidu AI ----------------------------------------------------------------------------------
    private fun token(p: Map<String, String>): Map<String, Any?> = when {
        p["grant_type"] != "client_credentials" ->
            mapOf("error" to "unsupported_grant_type", "error_description" to "unsupported grant type")
        // Any non-blank client id and secret are accepted, while Baidu's token endpoint accepts
        // only a pair registered to an app.
        p["client_id"].isNullOrBlank() || p["client_secret"].isNullOrBlank() ->
            mapOf("error" to "invalid_client", "error_description" to "unknown client id")
        else -> {
            val t = "24." + UUID.randomUUID().toString().replace("-", "")
            tokens += t
            // The token is kept in tokens for the server's whole life; nothing here acts on
            // expires_in, while Baidu's tokens stop working when it runs out.
            mapOf("access_token" to t, "expires_in" to 2592000)
        }
    }

    private fun aasrCreate(req: com.google.gson.JsonObject?): Map<String, Any?> {
        val missing = listOf("speech_url", "format", "pid", "rate").filter { req?.get(it)?.takeIf { e -> !e.isJsonNull }?.asString.isNullOrEmpty() }
        if (missing.isNotEmpty()) return mapOf("error_code" to 336003, "error_msg" to "missing param: ${missing.joinToString()}")
        val path = try { URI(req!!.get("speech_url").asString).path } catch (e: Exception) { null }
            ?: return mapOf("error_code" to 336003, "error_msg" to "invalid speech_url")
        val id = UUID.randomUUID().toString().replace("-", "").take(24)
        tasks[id] = Task(path)
        return mapOf("task_id" to id, "task_status" to "Created")
    }

    private fun aasrQuery(req: com.google.gson.JsonObject?): Map<String, Any?> {
        val ids = req?.getAsJsonArray("task_ids")?.map { it.asString }
            ?: return mapOf("error_code" to 336003, "error_msg" to "missing param: task_ids")
        return mapOf("tasks_info" to ids.mapNotNull { id ->
            val task = tasks[id] ?: return@mapNotNull null
            val lines = objects[task.path]?.transcript?.lines()?.map { it.trim() }?.filter { it.isNotEmpty() }.orEmpty()
            when {
                // No audio is recognised here: a task reports Running on its first query whatever
                // the recording's length, and from the next query on it reports the transcript set
                // through speak before the upload.
                task.queries++ == 0 -> mapOf("task_id" to id, "task_status" to "Running")
                lines.isEmpty() -> mapOf("task_id" to id, "task_status" to "Failure",
                    "task_result" to mapOf("err_no" to 3301, "err_msg" to if (task.path in objects) "no speech in audio" else "audio not found"))
                else -> mapOf("task_id" to id, "task_status" to "Success", "task_result" to mapOf("result" to lines))
            }
        })
    }

    // ---- object storage ----------------------------------------------------------------------------
    private fun storage(method: String, path: String, body: ByteArray): Reply = when (method) {
        "POST", "PUT" -> {
            objects[path] = Stored(body, speech)
            speech = null
            ok(mapOf("url" to "https://bj.bcebos.com" + URI(null, null, path, null).toASCIIString()))
        }
        "GET" -> objects[path]?.let { Reply(200, it.bytes, "application/octet-stream") }
            ?: Reply(404, json(mapOf("code" to "NoSuchKey", "message" to "no object at $path")))
        else -> Reply(405, json(mapOf("code" to "MethodNotAllowed")))
    }

    // ---- helpers -----------------------------------------------------------------------------------
    private fun done(msg: String, data: Any? = null) =
        if (data == null) mapOf("code" to 200, "msg" to msg) else mapOf("code" to 200, "msg" to msg, "data" to data)
    private fun ok(body: Any?) = Reply(200, json(body))
    private fun json(body: Any?) = gson.toJson(body).toByteArray(Charsets.UTF_8)
    private fun now() = LocalDateTime.now().format(TIME)
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
    private fun digest(s: String) = MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }
    private fun decode(s: String) = try { URLDecoder.decode(s, "UTF-8") } catch (e: IllegalArgumentException) { throw Fail(400, "bad form field: $s") }
    private fun form(raw: String?, into: MutableMap<String, String>) {
        raw?.split('&')?.filter { it.isNotEmpty() }?.forEach {
            into[decode(it.substringBefore('='))] = decode(it.substringAfter('=', ""))
        }
    }

    companion object {
        private val TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

        /** Starts a fresh server on a free local port. */
        fun start(): StandInServer {
            val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
            val pool = Executors.newCachedThreadPool { r -> Thread(r, "stand-in-server").apply { isDaemon = true } }
            http.executor = pool
            val server = StandInServer(http, pool)
            http.createContext("/") { server.handle(it) }
            http.start()
            return server
        }
    }
}
