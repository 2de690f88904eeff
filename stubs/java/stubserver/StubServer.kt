// Stand-in for the app's API server (net/ApiService) and ping server (net/PingService): a loopback HTTP server over stubserver/catalog.json.
package stubserver

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.TreeMap
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.random.Random

/** One ping as received: its path and query params. */
data class Ping(val path: String, val params: Map<String, String>)

/**
 * Answers every API call with {"code","message","data"}: 200 ok, 100099 for a token it doesn't know
 * (expired or logged out), 2 with a message for a failure, also for a wrong or missing sign ("sign error").
 * URLs in the catalog hold "{base}", replaced by this server's base url when answering.
 */
object StubServer {
    private const val APPKEY = "YOUR_APP_KEY"
    private const val APPSECRET = "YOUR_APP_SECRET"
    private const val TOKEN_SECONDS = 7 * 24 * 3600L

    private class Fail(message: String) : Exception(message)
    private class Session(val uid: String, val expiresMillis: Long)

    private val catalog = JsonParser().parse(
        StubServer::class.java.getResourceAsStream("/stubserver/catalog.json")!!.reader().use { it.readText() }
    ).asJsonObject
    private val pageSize = catalog["page_size"].asInt
    private var server: HttpServer? = null
    private var base = ""

    /** Every ping received since start, oldest first (safe to read while the server adds). */
    val pings: MutableList<Ping> = CopyOnWriteArrayList()

    /** When true, version answers carry is_force = 1 whatever the catalog says. */
    @Volatile
    var forceUpdate = false

    private val codes = ConcurrentHashMap<String, String>()
    private val accounts = ConcurrentHashMap<String, String>()
    private val lastUid = AtomicInteger(10000)
    private val sessions = ConcurrentHashMap<String, Session>()
    private val profiles = ConcurrentHashMap<String, JsonObject>()
    // uid -> (game id, source) played, newest first
    private val records = ConcurrentHashMap<String, MutableList<Pair<String, String>>>()
    private val files = ConcurrentHashMap<String, ByteArray>()

    /** Starts with empty state on [port] (0 = a free one); returns the base url "http://127.0.0.1:<port>/". */
    @Synchronized
    fun start(port: Int = 0): String {
        server?.let { return base }
        listOf(codes, accounts, sessions, profiles, records).forEach { it.clear() }
        pings.clear()
        forceUpdate = false
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        s.executor = Executors.newCachedThreadPool { Thread(it, "stub-server").apply { isDaemon = true } }
        s.createContext("/") { handle(it) }
        s.start()
        server = s
        base = "http://127.0.0.1:${s.address.port}/"
        return base
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }

    /** The code last sent to [phone] and not yet used, or null. */
    fun lastCode(phone: String): String? = codes[phone]

    /** Forgets every session, so each token sent afterwards gets code 100099. */
    fun expireSessions() = sessions.clear()

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path
            val query = params(ex.requestURI.rawQuery, LinkedHashMap())
            val page = catalog["pages"].asJsonObject[path.drop(1)]?.asJsonObject
            when {
                path.endsWith(".gif") -> {
                    pings.add(Ping(path, query))
                    json(ex, envelope(200, "ok", null))
                }
                path.startsWith("/v1.0/") -> api(ex, path, query)
                path.startsWith("/files/") -> file(ex, path.removePrefix("/files/"))
                path == "/hall.html" -> html(ex, hall(query["game_id"].orEmpty()))
                page != null -> html(ex, html(page["title"].asString, page["body"].asString))
                else -> send(ex, 404, "text/plain", "not found".toByteArray())
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            ex.close()
        }
    }

    // Query or form text into [into]; a name seen before keeps its first value.
    private fun params(raw: String?, into: MutableMap<String, String>): MutableMap<String, String> {
        raw?.split('&')?.filter { it.isNotEmpty() }?.forEach {
            val i = it.indexOf('=')
            val name = URLDecoder.decode(if (i < 0) it else it.substring(0, i), "UTF-8")
            into.putIfAbsent(name, if (i < 0) "" else URLDecoder.decode(it.substring(i + 1), "UTF-8"))
        }
        return into
    }

    private fun api(ex: HttpExchange, path: String, query: MutableMap<String, String>) {
        val p = if (ex.requestMethod == "POST") params(ex.requestBody.readBytes().toString(Charsets.UTF_8), query) else query
        if (p["sign"] != sign(p)) return json(ex, envelope(2, "sign error", null))
        val token = p["access_token"].orEmpty()
        val session = sessions[token]
        if (token != "" && (session == null || session.expiresMillis < System.currentTimeMillis())) {
            sessions.remove(token)
            return json(ex, envelope(100099, "登录已过期，请重新登录", null))
        }
        val data = try {
            route(ex.requestMethod, path, p, token, session?.uid)
                ?: return send(ex, 404, "text/plain", "not found".toByteArray())
        } catch (e: Fail) {
            return json(ex, envelope(2, e.message!!, null))
        }
        json(ex, envelope(200, "ok", data))
    }

    // KKExt.kkSign over every param but "sign"
    private fun sign(p: Map<String, String>): String {
        val k = md5(TreeMap(p - "sign").entries.joinToString("&") { "${it.key}=${it.value}" })
        return md5("$APPKEY#$k#$APPSECRET").uppercase()
    }

    private fun md5(s: String) =
        MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

    private fun route(method: String, path: String, p: Map<String, String>, token: String, uid: String?): JsonElement? =
        when (path) {
            "/v1.0/user/code" -> {
                val phone = p["phone"].orEmpty()
                if (!phone.matches(Regex("1\\d{10}"))) throw Fail("手机号格式错误")
                val code = Random.nextInt(1000, 10000).toString()
                codes[phone] = code
                println("[stub-server] code for $phone: $code")
                obj("msg" to "验证码已发送")
            }
            "/v1.0/user/login" -> login(p)
            "/v1.0/user/logout" -> {
                sessions.remove(token)
                JsonObject()
            }
            "/v1.0/user/userinfo" -> profile(user(uid), if (method == "POST") p else emptyMap())
            "/v1.0/game/index" -> catalog["home"]
            "/v1.0/game/historylist" -> history(user(uid), null)
            "/v1.0/sdw/historylist" -> history(user(uid), "sdw")
            "/v1.0/game/record" -> {
                record(user(uid), p["game_id"].orEmpty(), p["type"] ?: "baoqu")
                JsonObject()
            }
            "/v1.0/game/albumgamelist" -> {
                val ids = catalog["albums"].asJsonObject[p["album_id"].orEmpty()]?.asJsonArray ?: throw Fail("专辑不存在")
                val offset = (p["offset"]?.toIntOrNull() ?: 0).coerceIn(0, ids.size())
                val end = minOf(offset + pageSize, ids.size())
                obj("pagination" to obj("offset" to end, "totalPage" to (ids.size() + pageSize - 1) / pageSize),
                    "list" to JsonArray().apply { for (i in offset until end) add(listItem(ids[i].asString)) })
            }
            "/v1.0/game/detail" -> catalog["details"].asJsonObject[p["game_id"].orEmpty()] ?: throw Fail("游戏不存在")
            "/v1.0/sdw/gamehall" -> {
                val id = p["game_id"].orEmpty()
                if (id != "") {
                    if (game(id)?.get("type")?.asString != "sdw_game") throw Fail("游戏不存在")
                    uid?.let { record(it, id, "sdw") }
                }
                obj("sdw_url" to "{base}hall.html" + if (id == "") "" else "?game_id=$id")
            }
            "/v1.0/extension/extmenu" -> catalog["menu"]
            "/v1.0/extension/gamelist" -> {
                val ids = catalog["games"].asJsonObject.keySet().toList()
                val from = ids.indexOf(p["nextStartPK"].orEmpty()).coerceAtLeast(0)
                obj("list" to JsonArray().apply { ids.drop(from).take(pageSize).forEach { add(listItem(it)) } },
                    "nextStartPK" to ids.getOrElse(from + pageSize) { "" })
            }
            "/v1.0/version" -> catalog["version"].deepCopy().asJsonObject.apply {
                addProperty("is_update", if (get("version_code").asInt > (p["vc"]?.toIntOrNull() ?: 0)) 1 else 0)
                if (forceUpdate) addProperty("is_force", 1)
            }
            else -> null
        }

    private fun user(uid: String?) = uid ?: throw Fail("请先登录")

    /** account "phone": code is the SMS code for phonenum; "qq": code is the QQ access token; "wechat": the WeChat auth code. */
    private fun login(p: Map<String, String>): JsonElement {
        val code = p["code"].orEmpty()
        val account = when (val type = p["account"]) {
            "phone" -> {
                val phone = p["phonenum"].orEmpty()
                if (code == "" || !codes.remove(phone, code)) throw Fail("验证码错误")
                "phone:$phone"
            }
            "qq", "wechat" -> if (code == "") throw Fail("授权失败") else "$type:$code"
            else -> throw Fail("不支持的登录方式")
        }
        val uid = accounts.getOrPut(account) { lastUid.incrementAndGet().toString() }
        val token = UUID.randomUUID().toString().replace("-", "")
        val expires = System.currentTimeMillis() / 1000 + TOKEN_SECONDS
        sessions[token] = Session(uid, expires * 1000)
        return obj("uid" to uid, "token" to token, "expired" to expires)
    }

    // Form fields named like a profile field change it.
    private fun profile(uid: String, changes: Map<String, String>): JsonObject {
        val profile = profiles.getOrPut(uid) {
            catalog["profile"].deepCopy().asJsonObject.apply { addProperty("nickname", "玩家$uid") }
        }
        if (changes["nickname"]?.isBlank() == true) throw Fail("昵称不能为空")
        synchronized(profile) {
            changes.filterKeys { profile.has(it) }.forEach { (k, v) ->
                if (profile[k].asJsonPrimitive.isNumber) profile.addProperty(k, v.toIntOrNull() ?: throw Fail("$k 格式错误"))
                else profile.addProperty(k, v)
            }
            return profile.deepCopy()
        }
    }

    private fun record(uid: String, id: String, source: String) {
        if (id == "") throw Fail("缺少游戏id")
        val list = records.getOrPut(uid) { ArrayList() }
        synchronized(list) {
            list.removeAll { it.first == id }
            list.add(0, id to source)
        }
    }

    private fun history(uid: String, source: String?) = JsonArray().apply {
        val list = records[uid]?.let { synchronized(it) { it.toList() } }.orEmpty()
        list.filter { source == null || it.second == source }.forEach { (id, src) ->
            add(obj("game_id" to id, "source" to src, "game_icon" to (game(id)?.get("icon")?.asString ?: "{base}files/$id.png")))
        }
    }

    private fun game(id: String) = catalog["games"].asJsonObject[id]?.asJsonObject

    private fun listItem(id: String): JsonObject {
        val g = game(id)!!
        return obj("name" to g["name"], "desc" to g["desc"], "tags" to g["tags"], "img_path" to g["icon"],
            "target" to obj("id" to id, "operationType" to g["type"], "islogin" to g["islogin"]))
    }

    private fun obj(vararg kv: Pair<String, Any?>) = JsonObject().apply {
        for ((k, v) in kv) when (v) {
            is JsonElement -> add(k, v)
            is Number -> addProperty(k, v)
            else -> addProperty(k, v?.toString())
        }
    }

    private fun envelope(code: Int, message: String, data: JsonElement?) =
        obj("code" to code, "message" to message, "data" to (data ?: JsonNull.INSTANCE))

    // The hall ("游戏中心", FlashFragment's lobby title) lists the sdw games; a game page is titled with the game's name.
    private fun hall(id: String): String {
        val g = game(id)?.takeIf { it["type"].asString == "sdw_game" }
        if (g != null) return html(g["name"].asString, "<p>${g["desc"].asString}</p><a href=\"/hall.html\">返回游戏中心</a>")
        return html("游戏中心", catalog["games"].asJsonObject.entrySet()
            .filter { it.value.asJsonObject["type"].asString == "sdw_game" }
            .joinToString("", "<ul>", "</ul>") { "<li><a href=\"/hall.html?game_id=${it.key}\">${it.value.asJsonObject["name"].asString}</a></li>" })
    }

    private fun html(title: String, body: String) =
        "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>$title</title></head><body><h1>$title</h1>$body</body></html>"

    // Generated files: NAME.png (NAME may hold WxH, default 96x96), NAME.apk (~200 KB zip), NAME.mp4; with Range support.
    private fun file(ex: HttpExchange, name: String) {
        val ext = name.substringAfterLast('.')
        val type = mapOf("png" to "image/png", "apk" to "application/vnd.android.package-archive", "mp4" to "video/mp4")[ext]
            ?: return send(ex, 404, "text/plain", "not found".toByteArray())
        val bytes = files.getOrPut(name) {
            when (ext) {
                "png" -> png(name)
                "apk" -> apk(name)
                else -> Random(name.hashCode()).nextBytes(64 * 1024)
            }
        }
        ex.responseHeaders.add("Accept-Ranges", "bytes")
        val range = Regex("bytes=(\\d+)-(\\d*)").matchEntire(ex.requestHeaders.getFirst("Range").orEmpty())
            ?: return send(ex, 200, type, bytes)
        val from = range.groupValues[1].toLongOrNull() ?: Long.MAX_VALUE
        val to = minOf(range.groupValues[2].toLongOrNull() ?: Long.MAX_VALUE, bytes.size - 1L)
        if (from > to) {
            ex.responseHeaders.add("Content-Range", "bytes */${bytes.size}")
            return send(ex, 416, type, ByteArray(0))
        }
        ex.responseHeaders.add("Content-Range", "bytes $from-$to/${bytes.size}")
        send(ex, 206, type, bytes.copyOfRange(from.toInt(), to.toInt() + 1))
    }

    private fun png(name: String): ByteArray {
        val size = Regex("(\\d+)x(\\d+)").find(name)?.groupValues
        val w = size?.get(1)?.toInt() ?: 96
        val h = size?.get(2)?.toInt() ?: 96
        val color = name.hashCode()
        val row = ByteArray(1 + w * 3) { if (it == 0) 0 else (color shr (8 * ((it - 1) % 3))).toByte() }
        val pixels = ByteArrayOutputStream()
        DeflaterOutputStream(pixels).use { z -> repeat(h) { z.write(row) } }
        val out = ByteArrayOutputStream()
        val data = DataOutputStream(out)
        data.write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))
        fun chunk(type: String, body: ByteArray) {
            val typed = type.toByteArray() + body
            data.writeInt(body.size)
            data.write(typed)
            data.writeInt(CRC32().apply { update(typed) }.value.toInt())
        }
        chunk("IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put(8).put(2).put(0).put(0).put(0).array())
        chunk("IDAT", pixels.toByteArray())
        chunk("IEND", ByteArray(0))
        return out.toByteArray()
    }

    private fun apk(name: String): ByteArray {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use {
            it.putNextEntry(ZipEntry("AndroidManifest.xml"))
            it.write("<manifest package=\"${name.removeSuffix(".apk")}\"/>".toByteArray())
            it.putNextEntry(ZipEntry("classes.dex"))
            it.write(Random(name.hashCode()).nextBytes(200 * 1024))
        }
        return out.toByteArray()
    }

    private fun json(ex: HttpExchange, body: JsonElement) =
        send(ex, 200, "application/json; charset=utf-8", body.toString().replace("{base}", base).toByteArray())

    private fun html(ex: HttpExchange, page: String) = send(ex, 200, "text/html; charset=utf-8", page.toByteArray())

    private fun send(ex: HttpExchange, status: Int, type: String, body: ByteArray) {
        ex.responseHeaders.add("Content-Type", type)
        val head = ex.requestMethod == "HEAD"
        ex.sendResponseHeaders(status, if (head || body.isEmpty()) -1 else body.size.toLong())
        if (!head) ex.responseBody.write(body)
    }
}

/** Runs the server alone: argument = port (default: a free one). */
fun main(args: Array<String>) {
    println("[stub-server] listening on " + StubServer.start(args.firstOrNull()?.toInt() ?: 0))
}
