// Stand-in for the app's backend server (which can't be had): the catalogue read from seed.json
// and the in-memory state (users, profiles, OTP and reset codes, orders, subscriptions, ratings,
// reviews, favourites) that the request handlers work on.
package backend

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.security.SecureRandom
import java.time.LocalDate

internal val LEVELS = listOf("7_plus", "13_plus", "16_plus", "18_plus")

/** 0 for no level, 1..4 for 7_plus..18_plus. */
internal fun rank(level: String?) = LEVELS.indexOf(level) + 1

internal val rnd = SecureRandom()
internal fun digits(n: Int) = (1..n).map { '0' + rnd.nextInt(10) }.joinToString("")
internal fun newToken() = (1..40).map { "0123456789abcdef"[rnd.nextInt(16)] }.joinToString("")
internal fun phoneOf(s: String?) = s?.filter { it.isDigit() }?.takeIf { it.isNotEmpty() }

internal fun JsonObject.str(k: String): String? = get(k)?.takeIf { it.isJsonPrimitive }?.asString
internal fun JsonObject.num(k: String): Double? = str(k)?.toDoubleOrNull()
internal fun JsonObject.int(k: String): Int? = num(k)?.toInt()
internal fun JsonObject.flag(k: String) = get(k)?.takeIf { it.isJsonPrimitive }?.asBoolean ?: false
internal fun JsonObject.ints(k: String): List<Int> = get(k)?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asInt } ?: emptyList()
internal fun JsonObject.objs(k: String): List<JsonObject> = get(k)?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asJsonObject } ?: emptyList()

internal class Cat(val id: Int, val name: String, val featured: Boolean)
internal class Actor(val id: Int, val name: String, val gender: String, val added: String, val avatar: String)
internal class Pkg(val id: Int, val price: Int, val desc: String, val name: String, val days: Long)
internal class Season(val id: Int, val seq: Int, val episodes: List<Int>)
internal class Show(val id: Int, val name: String, val seasons: List<Season>)
internal class Profile(val id: Int, val name: String, val level: String?)
internal class Order(val id: String, val userId: Int, val type: String, val videoId: Int?, val pkgId: Int?,
                     val amount: Int, val paySystem: String, val payCode: String?, val paymentId: String, var paid: Boolean)
internal class Sub(val id: Int, val userId: Int, val start: LocalDate, val end: LocalDate, val name: String)
internal class Review(val id: Int, val userId: Int, val videoId: Int, val text: String, val at: String)

internal class User(val id: Int, val username: String, val email: String?, val phone: String?, var password: String,
                    val country: String, val avatar: String, val token: String = newToken()) {
    val profiles = ArrayList<Profile>()
}

internal class Vid(r: JsonObject, media: JsonObject) {
    val id = r.int("id")!!
    val title = r.str("title")!!
    val tags = r.str("tags") ?: ""
    val short = r.str("short") ?: ""
    val desc = r.str("desc") ?: short
    val crew = r.str("crew") ?: ""
    val trailer = r.str("trailer")
    val minutes = r.int("min") ?: 90
    val cats = r.ints("cats")
    val premium = r.str("premium") ?: "no"
    val credits = if (premium == "ppv") r.int("credits") ?: 0 else 0
    val level = r.str("level")
    val cast = r.ints("cast")
    val seriesId = r.int("series") ?: 0
    val trending = r.flag("trending")
    val featured = r.flag("featured")
    val pick = r.flag("pick")
    val hidden = r.flag("hidden")
    var rating = r.num("rating") ?: 0.0
    var ratedBy = r.int("rated_by") ?: 0
    /** Media paths: the record's own or the seed's templates with {id} filled in. */
    val thumbs: JsonElement = r.get("thumbs") ?: fill(media.get("thumbs"), id)
    val portrait: JsonElement = r.get("portrait_thumbs") ?: fill(media.get("portrait_thumbs"), id)
    val logo: String? = r.str("logo") ?: media.str("logo")?.replace("{id}", "$id")
    val duration get() = listOfNotNull(
        (minutes / 60).takeIf { it > 0 }?.let { "${it}h" },
        (minutes % 60).takeIf { it > 0 || minutes == 0 }?.let { "${it}m" }).joinToString(" ")

    fun allowed(max: String?) = max == null || rank(level) <= rank(max)
}

private fun fill(e: JsonElement?, id: Int): JsonElement = JsonParser.parseString((e ?: JsonObject()).toString().replace("{id}", "$id"))

/** Expands a family: %d in strings becomes 1..count, each "cycle" list is indexed modulo its size. */
private fun expand(f: JsonObject): List<JsonObject> = (0 until f.int("count")!!).map { i ->
    val o = JsonParser.parseString(f.toString().replace("%d", "${i + 1}")).asJsonObject
    val cycle = o.remove("cycle")?.asJsonObject
    listOf("from", "count").forEach { o.remove(it) }
    o.addProperty("id", f.int("from")!! + i)
    cycle?.entrySet()?.forEach { (k, v) -> v.asJsonArray.let { a -> o.add(k, a[i % a.size()]) } }
    o
}

internal class Db(seed: JsonObject) {
    val media = seed.getAsJsonObject("media") ?: JsonObject()
    val cats = LinkedHashMap<Int, Cat>()
    val actors = HashMap<Int, Actor>()
    val pkgs = LinkedHashMap<Int, Pkg>()
    val vids = LinkedHashMap<Int, Vid>()
    val shows = HashMap<Int, Show>()
    val users = ArrayList<User>()
    val orders = LinkedHashMap<String, Order>()
    val subs = ArrayList<Sub>()
    val reviews = ArrayList<Review>()
    val rated = HashSet<String>()
    val favs = HashMap<Int, LinkedHashSet<Int>>()
    val otps = HashMap<String, String>()
    val resetCodes = HashMap<Int, String>()
    val social = HashMap<String, Int>()
    var nextUser = 100
    var nextProfile = 1000
    var nextOrder = 700001
    var nextReview = 1

    init {
        seed.objs("categories").forEach { cats[it.int("id")!!] = Cat(it.int("id")!!, it.str("name")!!, it.flag("featured")) }
        seed.objs("cast").forEach {
            val id = it.int("id")!!
            actors[id] = Actor(id, it.str("name")!!, it.str("gender") ?: "", it.str("date_added") ?: "",
                (it.str("cast_avatar") ?: media.str("cast_avatar") ?: "").replace("{id}", "$id"))
        }
        seed.objs("packages").forEach {
            pkgs[it.int("package_id")!!] = Pkg(it.int("package_id")!!, it.int("pkg_price")!!, it.str("pkg_desc")!!,
                it.str("name") ?: it.str("pkg_desc")!!, (it.int("days") ?: 30).toLong())
        }
        (seed.objs("videos") + seed.objs("families").flatMap(::expand)).map { Vid(it, media) }.forEach { vids[it.id] = it }
        seed.objs("series").forEach { s ->
            shows[s.int("series_id")!!] = Show(s.int("series_id")!!, s.str("series_name")!!,
                s.objs("seasons").map { Season(it.int("season_id")!!, it.int("sequence")!!, it.ints("episodes")) })
        }
        seed.objs("users").forEach { r ->
            val u = User(r.int("id")!!, r.str("username")!!, r.str("email"), phoneOf(r.str("phone")), r.str("password")!!,
                r.str("country") ?: "KG", avatarOf(r.int("id")!!))
            r.objs("profiles").forEach { u.profiles += Profile(it.int("id")!!, it.str("first_name")!!, it.str("maturity_level")) }
            users += u
            favs[u.id] = LinkedHashSet(r.ints("favourites"))
        }
    }

    fun avatarOf(id: Int) = (media.str("avatar") ?: "").replace("{id}", "$id")

    /** Finds a user by username or email (case-insensitive) or by phone (digits only). */
    fun find(login: String?): User? {
        val l = login?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val p = phoneOf(l)?.takeIf { it.length == l.removePrefix("+").length }
        return users.firstOrNull { it.username.equals(l, true) || it.email.equals(l, true) || (p != null && it.phone == p) }
    }

    fun newUser(username: String, email: String?, phone: String?, password: String, country: String): User {
        val id = nextUser++
        return User(id, username, email, phone, password, country, avatarOf(id)).also {
            it.profiles += Profile(nextProfile++, username, null)
            users += it
        }
    }

    fun byToken(t: String?) = t?.takeIf { it.isNotEmpty() }?.let { tok -> users.firstOrNull { it.token == tok } }

    fun activeSub(u: User): Sub? = subs.filter { it.userId == u.id && !it.end.isBefore(LocalDate.now()) }.maxByOrNull { it.end }

    fun paidVideo(u: User, videoId: Int) = orders.values.any { it.paid && it.userId == u.id && it.videoId == videoId }

    fun canWatch(u: User?, v: Vid) = v.premium == "no" ||
        (u != null && (paidVideo(u, v.id) || (v.premium == "yes" && activeSub(u) != null)))

    fun order(u: User, type: String, videoId: Int?, pkgId: Int?, amount: Int, paySystem: String): Order {
        val id = "${nextOrder++}"
        return Order(id, u.id, type, videoId, pkgId, amount, paySystem, if (paySystem == "bs") digits(6) else null,
            digits(9), false).also { orders[id] = it }
    }

    /** Marks an order paid: a package starts a subscription, a video becomes watchable for its buyer. */
    fun paid(o: Order) {
        if (o.paid) return
        o.paid = true
        val p = o.pkgId?.let { pkgs[it] } ?: return
        val start = LocalDate.now()
        subs += Sub(subs.size + 1, o.userId, start, start.plusDays(p.days), p.name)
    }
}
