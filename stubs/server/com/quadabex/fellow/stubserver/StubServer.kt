// Stands in for the app's REST backend (api/BBApi.kt), which can't be had here: a small loopback
// server that keeps its state in memory and answers in the app's ResBody shape.
package com.quadabex.fellow.stubserver

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.Calendar
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.imageio.ImageIO

/**
 * A failed call: HTTP status plus the ResBody code and message that api/ErrorHandler.kt reads.
 */
class ApiError(val status: Int, val code: Int, message: String) : Exception(message)

/** The ResBody code of a request whose parameters are wrong or missing. */
internal const val CODE_BAD_PARAMS = 400

/** Now in seconds, as the app's JSON times are. */
internal fun now() = System.currentTimeMillis() / 1000.0

/**
 * The start, in seconds, of this day (DAY_OF_MONTH), week from Monday (WEEK_OF_YEAR) or month
 * (MONTH), moved by [offset] of them.
 */
internal fun startOf(field: Int, offset: Int = 0): Double = Calendar.getInstance().run {
    firstDayOfWeek = Calendar.MONDAY
    when (field) {
        Calendar.MONTH -> set(Calendar.DAY_OF_MONTH, 1)
        Calendar.WEEK_OF_YEAR -> set(Calendar.DAY_OF_WEEK, Calendar.MONDAY)
    }
    set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    if (timeInMillis > System.currentTimeMillis()) add(field, -1)
    add(field, offset)
    timeInMillis / 1000.0
}

/** The refusal of a request for something that is not there. */
internal fun notFound() = ApiError(404, 404, "您请求的内容不存在或已被删除")

/** The refusal of a request the caller may not make. */
internal fun forbidden() = ApiError(403, 403, "您当前没有访问权限")

/**
 * One request as a handler sees it: path variables, query, JSON (or form) body and, when a valid
 * token came with it, the caller's account.
 */
internal class Call(
    val method: String,
    val vars: Map<String, String>,
    val query: Map<String, String>,
    val body: JsonObject,
    private val caller: Account?,
    // The files of a multipart body, by field name: file name and bytes.
    val files: Map<String, Pair<String, ByteArray>> = emptyMap(),
    private val mystery: Account? = null,
) {
    /** The caller's account; routes marked auth never run without one. */
    val me: Account get() = caller ?: throw ApiError(401, 401, "您的登录已过期，请重新登录")

    /** Who the caller is in rooms: the mystery identity in use that the MYSTERY header names, else [me]. */
    val actor: Account get() = mystery ?: me

    fun str(key: String): String? = body.get(key)?.takeIf { it.isJsonPrimitive }?.asString

    fun page(): Int = query["next"]?.toIntOrNull()?.coerceAtLeast(0) ?: 0

    /** The body's true or false under [key]; refused when missing or neither. */
    fun bool(key: String): Boolean = str(key)?.toBooleanStrictOrNull() ?: throw ApiError(400, CODE_BAD_PARAMS, "请求参数错误")
}

internal class Route(val method: String, path: String, val auth: Boolean, val handler: (Call) -> Any?) {
    private val names = Regex("\\{(\\w+)}").findAll(path).map { it.groupValues[1] }.toList()
    private val regex = Regex(path.split(Regex("\\{\\w+}")).joinToString("([^/]+)") { Regex.escape(it) })

    fun match(method: String, path: String): Map<String, String>? {
        if (method != this.method) return null
        val m = regex.matchEntire(path) ?: return null
        return names.zip(m.groupValues.drop(1)).toMap()
    }
}

object StubServer {

    private const val PAGE_SIZE = 20

    internal val gson = GsonBuilder().serializeNulls().create()
    internal val random = SecureRandom()
    private val routes = ArrayList<Route>()
    private var server: HttpServer? = null
    private var pool: ExecutorService? = null

    /** Root of the running server, e.g. "http://127.0.0.1:41234/"; empty while stopped. */
    @Volatile
    var rootUrl = ""
        private set

    init {
        QuickOrders.register(this)
        Ledger.register(this)
        Payments.register(this)
        Packets.register(this)
        Wealth.register(this)
        Nobles.register(this)
        // Before UserRoutes and ContentRoutes, whose user/{id}/ and circle/{id}/ would take their fixed paths.
        PostRoutes.register(this)
        CircleRoutes.register(this)
        ShareRoutes.register(this)
        UserRoutes.register(this)
        AccountRoutes.register(this)
        HomeRoutes.register(this)
        RoomRoutes.register(this)
        RoomGiftRoutes.register(this)
        Lucky.register(this)
        Sprites.register(this)
        RoomPKs.register(this)
        Music.register(this)
        // After the room's fixed gift_wall/ paths, which its gift_wall/{user_id}/ would take.
        GiftWall.register(this)
        ContentRoutes.register(this)
        Links.register(this)
        ServiceRoutes.register(this)
        Updates.register(this)
        ChatRoutes.register(this)
        GroupRoutes.register(this)
        Uploads.register(this)
        Reports.register(this)
        RankRoutes.register(this)
    }

    /**
     * Binds 127.0.0.1 only (port 0 picks a free one) and returns the base URL the app's Retrofit
     * takes, ending in "/api/". A second start while running returns the same URL.
     */
    @Synchronized
    fun start(port: Int = 0): String {
        if (server == null) {
            val s = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
            val p = Executors.newFixedThreadPool(4) { r -> Thread(r, "stub-server").apply { isDaemon = true } }
            s.createContext("/") { exchange -> handle(exchange) }
            s.executor = p
            s.start()
            server = s
            pool = p
            rootUrl = "http://127.0.0.1:${s.address.port}/"
        }
        return rootUrl + "api/"
    }

    /** Stops serving and forgets all state, so the next start begins empty. */
    @Synchronized
    fun stop() {
        server?.stop(0)
        pool?.shutdownNow()
        server = null
        pool = null
        rootUrl = ""
        Store.clear()
    }

    /** The SMS code last sent to [phone], since no SMS can be sent here; null if none is pending. */
    fun lastCode(phone: String): String? = synchronized(Store) { Store.codes[phone] }

    /**
     * Creates (or updates) the account of [phone] with a password, for tests; returns its id. With
     * a gender the account counts as registered, so the app goes straight to the main screen.
     */
    fun seedAccount(phone: String, password: String, nickname: String = "", gender: String? = null): String =
        synchronized(Store) {
            val account = Store.accountFor(phone)
            account.password = password
            if (nickname.isNotEmpty()) account.nickname = nickname
            if (gender != null) account.gender = gender
            account.id
        }

    /**
     * For tests, as a confirmed recharge would: adds [amount] to the wallet [field] ("balance" or
     * "diamond") of the account [id].
     */
    fun credit(id: String, field: String, amount: Int) = synchronized(Store) {
        Ledger.change(Store.accounts.getValue(id), field, amount, "充值")
    }

    /** Makes [phone]'s account a member of the platform's room patrol, which the app can't join. */
    fun seedGuard(phone: String) = synchronized(Store) { Store.accountFor(phone).guard = true }

    /** Makes the account of [phone] a reviewer: it is offered the review actions on every post and comment. */
    fun makeStaff(phone: String) = synchronized(Store) { PostRoutes.staff.add(Store.accountFor(phone)) }

    /**
     * Confirms payment order [orderId] as the payment provider's callback would, crediting its
     * coins or diamonds or making its VIP; for tests only. False when the order is unknown or paid.
     */
    fun confirmPayment(orderId: String): Boolean = synchronized(Store) { Payments.confirm(orderId) }

    internal fun route(method: String, path: String, auth: Boolean = true, handler: (Call) -> Any?) {
        routes.add(Route(method, path, auth, handler))
    }

    internal fun newToken(): String {
        val bytes = ByteArray(20)
        random.nextBytes(bytes)
        return bytes.joinToString("") { "%02x".format(it) }
    }

    /** One page of [items] in the app's DataList shape; next is the following offset or "". */
    internal fun <T> pageOf(items: List<T>, start: Int, view: (T) -> Any?): Map<String, Any?> {
        val end = minOf(items.size, start + PAGE_SIZE)
        val slice = if (start < end) items.subList(start, end) else emptyList()
        return linkedMapOf(
            "next" to if (end < items.size) end.toString() else "",
            "list" to slice.map(view),
            "count" to items.size,
            "empty" to null,
        )
    }

    private fun handle(exchange: HttpExchange) {
        try {
            val path = exchange.requestURI.rawPath
            when {
                path.startsWith("/api/") -> answerApi(exchange, path.removePrefix("/api/"))
                path.startsWith("/media/") -> answerMedia(exchange, path.removePrefix("/media/"))
                path == "/web/withdraw/" -> send(exchange, 200, "text/html; charset=utf-8", Payments.withdrawHtml.toByteArray())
                path.startsWith("/web/") -> send(exchange, 200, "text/html; charset=utf-8", Links.page(path))
                path.startsWith("/oss/") -> Uploads.answerPut(exchange, path.removePrefix("/oss/"))
                else -> send(exchange, 404, "text/plain", "not found".toByteArray())
            }
        } catch (e: Exception) {
            send(exchange, 500, "application/json; charset=utf-8", error(500, e.toString()))
        } finally {
            exchange.close()
        }
    }

    private fun answerApi(exchange: HttpExchange, path: String) {
        val method = exchange.requestMethod
        val query = parseForm(exchange.requestURI.rawQuery)
        val bytes = exchange.requestBody.readBytes()
        val raw = bytes.toString(Charsets.UTF_8)
        val type = exchange.requestHeaders.getFirst("Content-Type") ?: ""
        val files = HashMap<String, Pair<String, ByteArray>>()
        val (status, json) = try {
            val body = if (type.startsWith("multipart/form-data")) Multipart.parse(bytes, type, files) else parseBody(raw, type)
            var found: Pair<Route, Map<String, String>>? = null
            for (r in routes) {
                val vars = r.match(method, path) ?: continue
                found = r to vars
                break
            }
            val (route, vars) = found ?: throw ApiError(404, 404, "您请求的内容不存在或已被删除")
            val data = synchronized(Store) {
                val caller = authorise(exchange)
                if (route.auth && caller == null) throw ApiError(401, 401, "您的登录已过期，请重新登录")
                caller?.lastActive = System.currentTimeMillis() / 1000.0
                val mystery = caller?.mysteryInUse()?.takeIf { it.id == exchange.requestHeaders.getFirst("MYSTERY") }
                route.handler(Call(method, vars, query, body, caller, files, mystery))
            }
            200 to gson.toJson(linkedMapOf("code" to 0, "message" to "", "data" to data, "extra" to null))
                .toByteArray(Charsets.UTF_8)
        } catch (e: ApiError) {
            e.status to error(e.code, e.message ?: "")
        }
        send(exchange, status, "application/json; charset=utf-8", json)
    }

    /** The account of "Authorization: Token <auth_token>", if that token is known and UID fits. */
    private fun authorise(exchange: HttpExchange): Account? {
        val header = exchange.requestHeaders.getFirst("Authorization") ?: return null
        val account = Store.tokens[header.removePrefix("Token ").trim()] ?: return null
        val uid = exchange.requestHeaders.getFirst("UID")
        return if (uid == null || uid == account.id) account else null
    }

    /** The catalogue's images (gifts, badges, backgrounds) are served as one small solid light grey PNG. */
    private val catalogueImage by lazy {
        val image = BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB).apply { setRGB(0, 0, 8, 8, IntArray(64) { 0xDDDDDD }, 0, 8) }
        "image/png" to ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    /** The pictures named outside the catalogue (the PK menu's icons, the invite banner), served as its image. */
    private val pictures = java.util.concurrent.ConcurrentHashMap.newKeySet<String>()

    /** The URL of the picture [name], served as the catalogue's image. */
    internal fun picture(name: String): String {
        pictures += name
        return rootUrl + "media/" + name
    }

    private fun answerMedia(exchange: HttpExchange, name: String) {
        val media = synchronized(Store) { Store.media[name] } ?: catalogueImage.takeIf {
            name in pictures || (name.endsWith(".png") || name.endsWith(".jpg")) && CATALOGUE_JSON.contains("{media}$name\"")
        }
        if (media == null || exchange.requestMethod != "GET") {
            send(exchange, 404, "text/plain", "not found".toByteArray())
        } else {
            send(exchange, 200, media.first, media.second)
        }
    }

    private fun error(code: Int, message: String) =
        gson.toJson(linkedMapOf("code" to code, "message" to message, "data" to null)).toByteArray(Charsets.UTF_8)

    private fun send(exchange: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
    }

    private fun parseBody(raw: String, type: String): JsonObject {
        if (raw.isBlank()) return JsonObject()
        if (type.contains("x-www-form-urlencoded")) {
            return JsonObject().also { o -> parseForm(raw).forEach { (k, v) -> o.add(k, JsonPrimitive(v)) } }
        }
        return try {
            JsonParser.parseString(raw).asJsonObject
        } catch (e: Exception) {
            throw ApiError(400, CODE_BAD_PARAMS, "请求参数错误")
        }
    }

    private fun parseForm(raw: String?): Map<String, String> {
        if (raw.isNullOrEmpty()) return emptyMap()
        return raw.split("&").filter { it.isNotEmpty() }.associate {
            val i = it.indexOf('=')
            val key = if (i < 0) it else it.substring(0, i)
            val value = if (i < 0) "" else it.substring(i + 1)
            URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
        }
    }
}
