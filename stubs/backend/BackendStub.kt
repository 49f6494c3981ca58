// Stand-in for the app's backend server (the service behind network/EtnomediaApi), which can't be
// had: a small working replacement on 127.0.0.1 with real logic over the seed data in seed.json.
// This file holds the public API, the HTTP plumbing and the routing table.
package backend

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal val gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()

internal class Req(val method: String, val path: String, val query: Map<String, String>, val body: JsonObject, val auth: String?) {
    /** A query parameter; an empty value counts as absent. */
    fun q(k: String) = query[k]?.takeIf { it.isNotEmpty() }
    fun qi(k: String) = q(k)?.toIntOrNull()
    fun s(k: String) = body.str(k)?.trim()
    fun i(k: String) = body.int(k)
}

internal class Res(val code: Int, val type: String, val bytes: ByteArray, val location: String? = null)

/** Thrown by handlers to answer with an error response. */
internal class Fail(val res: Res) : RuntimeException()

internal fun json(code: Int, body: Any?) = Res(code, "application/json; charset=utf-8", gson.toJson(body).toByteArray())
internal fun ok(vararg fields: Pair<String, Any?>) = json(200, linkedMapOf<String, Any?>("status" to 200, "message" to "OK", *fields))
internal fun html(code: Int, text: String) =
    Res(code, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body><p>$text</p></body></html>".toByteArray())

/** An error in the app's ErrorMessage shape {status, message, error[]}. */
internal fun err(code: Int, message: String) = Fail(json(code, mapOf("status" to code, "message" to message, "error" to listOf(message))))

class BackendStub(val port: Int) {
    private val lines = CopyOnWriteArrayList<String>()

    /** One line per request received, plus the lines of the SMS/mail gateway stand-in. Thread-safe. */
    val log: List<String> get() = lines

    /** The payment provider: answers whether an order is paid. Always unpaid unless a test replaces it. */
    @Volatile
    var billing: (orderId: String) -> Boolean = { false }

    @Volatile
    private var server: HttpServer? = null
    private var pool: ExecutorService? = null
    internal val lock = Any()
    internal var db = Db(loadSeed())

    /** http://127.0.0.1:<port> as bound (the port given, or the one picked when it is 0). */
    val baseUrl: String get() = "http://127.0.0.1:${server?.address?.port ?: port}"

    @Synchronized
    fun start() {
        check(server == null) { "already started" }
        val s = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
        s.createContext("/") { handle(it) }
        pool = Executors.newFixedThreadPool(8).also { s.executor = it }
        s.start()
        server = s
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        pool?.shutdownNow()
        server = null
        pool = null
    }

    /** Reloads the seed, dropping every user, order, rating, review, code and log line made since; billing is unpaid again. */
    fun reset() {
        synchronized(lock) { db = Db(loadSeed()) }
        lines.clear()
        billing = { false }
    }

    internal fun logLine(line: String) {
        lines.add(line)
    }

    /** A relative seed path becomes an absolute URL on this server. */
    internal fun abs(p: String?) = p?.let { if (it.startsWith("http")) it else "$baseUrl/${it.removePrefix("/")}" }

    private fun loadSeed(): JsonObject {
        val url = BackendStub::class.java.getResource("/seed.json") ?: error("seed.json is not on the classpath")
        return JsonParser.parseString(url.readText(Charsets.UTF_8)).asJsonObject
    }

    private fun handle(ex: HttpExchange) {
        val res = try {
            val raw = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val uri = ex.requestURI
            lines.add(ex.requestMethod + " " + uri.path + (uri.query?.let { "?$it" } ?: "") +
                (if (raw.isBlank()) "" else " " + raw.trim().replace(Regex("\\s*\n\\s*"), " ")))
            val query = (uri.rawQuery ?: "").split('&').filter { it.isNotEmpty() }.associate {
                URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
            }
            val body = if (raw.isBlank()) JsonObject() else try {
                JsonParser.parseString(raw).asJsonObject
            } catch (e: Exception) {
                throw err(400, "Тело запроса должно быть JSON-объектом")
            }
            val req = Req(ex.requestMethod, uri.path, query, body, ex.requestHeaders.getFirst("Authorization"))
            if (req.method == "GET" && req.path.startsWith("/pay/")) pay(req.path.removePrefix("/pay/").trimEnd('/'))
            else synchronized(lock) { route(req) }
        } catch (f: Fail) {
            f.res
        } catch (e: Exception) {
            json(500, mapOf("status" to 500, "message" to "Internal error: $e"))
        }
        try {
            ex.responseHeaders.add("Content-Type", res.type)
            res.location?.let { ex.responseHeaders.add("Location", it) }
            ex.sendResponseHeaders(res.code, if (res.bytes.isEmpty()) -1 else res.bytes.size.toLong())
            ex.responseBody.use { it.write(res.bytes) }
        } finally {
            ex.close()
        }
    }

    /** One handler per endpoint of EtnomediaApi, plus the payment page and the placeholder media. */
    private fun route(r: Req): Res {
        val p = r.path.trimEnd('/')
        val get = r.method == "GET"
        val post = r.method == "POST"
        fun under(prefix: String) = if (p.startsWith(prefix) && p.length > prefix.length) p.substring(prefix.length) else null
        return when {
            post && p == "/api/users/signin" -> signIn(r)
            post && p == "/api/users/signup" -> signUp(r)
            post && p == "/api/users/phone_exists" -> phoneExists(r)
            post && p == "/api/users/sendOTP" -> sendOtp(r)
            post && p == "/api/users/checkCode" -> checkCode(r)
            post && p == "/api/users/forgot_password" -> forgotPassword(r)
            post && p == "/api/users/reset_password" -> resetPassword(r)
            post && p == "/api/users/update" -> changePassword(r)
            post && p == "/api/users/addSubProfile" -> addProfile(r)
            get && p == "/api/users/me" -> me(r)
            get && under("/api/users/list/") != null -> userList(r, under("/api/users/list/")!!)
            get && p == "/api/users/checkGoogle" -> social(r, "google")
            get && p == "/api/users/checkFacebook" -> social(r, "facebook")
            get && p == "/api/videos/categories" -> categories(r)
            get && p == "/api/videos/list" -> videoList(r)
            get && under("/api/videos/list/") != null -> videoById(r, under("/api/videos/list/")!!)
            get && p == "/api/videos/myList" -> myList(r)
            get && p == "/api/videos/myPurchases" -> myPurchases(r)
            post && p == "/api/videos/addToFavourites" -> addFavourite(r)
            post && p == "/api/videos/like" -> rate(r)
            post && p == "/api/videos/stats" -> ok("message" to "Статистика сохранена")
            post && p == "/api/reviews/create" -> createReview(r)
            get && under("/api/reviews/") != null -> reviews(under("/api/reviews/")!!)
            get && under("/api/stream/") != null -> stream(r, under("/api/stream/")!!)
            get && under("/api/series/list/") != null -> series(under("/api/series/list/")!!)
            get && p == "/api/base/homePage" -> homePage(r)
            get && p == "/api/paid/packages" -> ok("data" to db.pkgs.values.map {
                mapOf("package_id" to it.id, "pkg_price" to it.price, "pkg_desc" to it.desc)
            })
            post && p == "/api/payment/create" -> createOrder(r)
            get && p == "/payment/success" -> html(200, "Оплата прошла успешно. Заказ ${r.q("order") ?: ""}")
            get && p == "/payment/failure" -> html(200, "Оплата не прошла. Заказ ${r.q("order") ?: ""}")
            get && under("/images/") != null -> Res(200, "image/png", PNG)
            get && under("/hls/") != null -> hls(under("/hls/")!!)
            else -> json(404, mapOf("status" to 404, "message" to "Not found: ${r.method} ${r.path}"))
        }
    }
}
