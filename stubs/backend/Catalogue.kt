// Stand-in for the app's backend server (which can't be had): the catalogue endpoints (video lists
// with their filters and paging, video by id, categories, home page, series, stream links, reviews)
// and the placeholder media (one PNG for every image, HLS playlists for every stream).
package backend

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream

internal const val PAGE = 15

/** A 32x18 solid-colour PNG, built by hand: signature, IHDR, one zlib IDAT, IEND. */
internal val PNG: ByteArray by lazy {
    val (w, h) = 32 to 18
    val pixels = ByteArrayOutputStream().apply { repeat(h) { write(0); repeat(w) { write(0x2E); write(0x7D); write(0x5B) } } }
    val out = ByteArrayOutputStream()
    val data = DataOutputStream(out)
    fun chunk(type: String, body: ByteArray) {
        val tb = type.toByteArray() + body
        data.writeInt(body.size); data.write(tb); data.writeInt(CRC32().apply { update(tb) }.value.toInt())
    }
    data.write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))
    chunk("IHDR", ByteArrayOutputStream().also { DataOutputStream(it).apply { writeInt(w); writeInt(h); write(byteArrayOf(8, 2, 0, 0, 0)) } }.toByteArray())
    chunk("IDAT", ByteArrayOutputStream().also { z -> DeflaterOutputStream(z).use { it.write(pixels.toByteArray()) } }.toByteArray())
    chunk("IEND", ByteArray(0))
    out.toByteArray()
}

internal fun BackendStub.videoJson(v: Vid, paid: Boolean): Map<String, Any?> = linkedMapOf(
    "videoid" to v.id, "title" to v.title, "tags" to v.tags,
    "short_description" to v.short, "description" to v.desc, "trailer" to abs(v.trailer), "duration" to v.duration,
    "thumbs" to absAll(v.thumbs), "portrait_thumbs" to absAll(v.portrait), "logo" to abs(v.logo),
    "rating" to v.rating, "rated_by" to "${v.ratedBy}", "series_id" to v.seriesId, "film_crew" to v.crew,
    "categories" to v.cats.mapNotNull { db.cats[it] }.map { catJson(it, emptyList()) },
    "is_premium" to v.premium, "is_paid" to paid, "credits_required" to v.credits, "files" to emptyList<String>(),
    "cast" to v.cast.mapNotNull { db.actors[it] }.map {
        linkedMapOf("cast_id" to it.id, "name" to it.name, "date_added" to it.added, "gender" to it.gender,
            "cast_avatar" to abs(it.avatar), "pivot" to mapOf("videoid" to v.id, "cast_id" to it.id))
    },
    "maturity_level" to v.level, "featured" to v.featured, "trending" to v.trending, "editor_pick" to v.pick)

private fun BackendStub.absAll(e: com.google.gson.JsonElement): Map<String, String?> =
    e.asJsonObject.entrySet().associate { (k, x) -> k to abs(x.asString) }

internal fun catJson(c: Cat, videos: List<Any>) = linkedMapOf("category_id" to c.id, "category_name" to c.name, "videos" to videos)

/** A video as a list shows it to anyone: paid means free. */
internal fun BackendStub.listed(v: Vid) = videoJson(v, v.premium == "no")

internal fun BackendStub.pageOf(list: List<Vid>, page: Int, show: (Vid) -> Any = { listed(it) }) = linkedMapOf(
    "current_page" to page, "data" to list.drop((page - 1) * PAGE).take(PAGE).map(show), "per_page" to PAGE,
    "total" to list.size, "last_page" to maxOf(1, (list.size + PAGE - 1) / PAGE))

/** The maturity_level query: absent, empty or "null" means no limit. */
internal fun level(r: Req): String? {
    val l = r.q("maturity_level")?.takeIf { it != "null" } ?: return null
    if (l !in LEVELS) throw err(400, "Неизвестный возрастной уровень: $l")
    return l
}

internal fun page(r: Req) = maxOf(1, r.qi("page") ?: 1)

internal fun BackendStub.video(id: String) = id.toIntOrNull()?.let { db.vids[it] } ?: throw err(404, "Видео не найдено")

internal fun BackendStub.viewer(r: Req) = db.byToken(r.auth?.takeIf { it.startsWith("Bearer ") }?.substring(7)?.trim())

internal fun BackendStub.visible(level: String?) = db.vids.values.filter { !it.hidden && it.allowed(level) }

/** GET /api/videos/list/ — every filter given applies; the first of related, cast_id, only_free, trending, categories names the result. */
internal fun BackendStub.videoList(r: Req): Res {
    val exclCats = r.q("exclude_categories")?.split(',')?.mapNotNull { it.trim().toIntOrNull() }.orEmpty()
    val exclVideo = r.qi("exclude_video")
    var vs = visible(level(r)).filter { it.id != exclVideo && it.cats.none { c -> c in exclCats } }
    if (r.q("featured") in setOf("1", "yes", "true")) vs = vs.filter { it.featured }
    val paged = r.q("paginate") == "1"
    fun wrap(list: List<Vid>): Any = if (paged) pageOf(list, page(r)) else mapOf("data" to list.map { listed(it) })
    val videos: Any = when {
        r.q("related") == "1" -> {
            val q = r.q("related_query")?.trim().orEmpty()
            mapOf("related_videos" to wrap(vs.filter { q.isNotEmpty() && it.title.contains(q, ignoreCase = true) }))
        }
        r.q("cast_id") != null -> mapOf("cast_videos" to wrap(vs.filter { r.qi("cast_id") in it.cast }))
        r.q("only_free") == "1" -> mapOf("only_free" to wrap(vs.filter { it.premium == "no" }))
        r.q("trending") == "1" -> mapOf("trending" to wrap(vs.filter { it.trending }))
        r.q("categories") != null -> mapOf("category_videos" to r.q("categories")!!.split(',').map { it.trim() }.associateWith { id ->
            val list = vs.filter { id.toIntOrNull() in it.cats }
            if (paged) pageOf(list, page(r)) else list.map { listed(it) }
        })
        else -> wrap(vs)
    }
    return ok("videos" to videos)
}

/** GET /api/videos/list/{id}: is_paid for the token's user, or for a guest only when free. */
internal fun BackendStub.videoById(r: Req, id: String): Res {
    val v = video(id)
    return ok("videos" to mapOf("video_by_id" to listOf(videoJson(v, db.canWatch(viewer(r), v)))))
}

internal fun BackendStub.categories(r: Req): Res {
    val onlyFeatured = r.q("featured") in setOf("1", "yes", "true")
    val vs = visible(level(r))
    return ok("categories" to db.cats.values.filter { !onlyFeatured || it.featured }.map { c ->
        catJson(c, vs.filter { c.id in it.cats }.take(PAGE).map { listed(it) })
    })
}

internal fun BackendStub.homePage(r: Req): Res {
    val vs = visible(level(r))
    val rows = db.cats.values.filter { it.featured }.map { c -> c to vs.filter { c.id in it.cats }.take(PAGE) }
        .filter { it.second.isNotEmpty() }.map { (c, list) -> catJson(c, list.map { listed(it) }) }
    return ok("data" to linkedMapOf("videos_by_category" to rows,
        "featured" to vs.filter { it.featured }.map { listed(it) },
        "editor_picks" to vs.filter { it.pick }.map { listed(it) }))
}

internal fun BackendStub.series(id: String): Res {
    val s = id.toIntOrNull()?.let { db.shows[it] } ?: throw err(404, "Сериал не найден")
    return ok("series" to mapOf("series_by_id" to listOf(linkedMapOf("series_id" to s.id, "series_name" to s.name,
        "seasons" to s.seasons.map { season ->
            linkedMapOf("season_id" to season.id, "series_id" to s.id, "sequence" to season.seq,
                "episodes" to season.episodes.mapNotNull { db.vids[it] }.map { listed(it) })
        }))))
}

internal fun BackendStub.stream(r: Req, id: String): Res {
    val v = video(id)
    if (!db.canWatch(viewer(r), v)) throw err(403, "Видео доступно по подписке или после покупки")
    return ok("files" to listOf("$baseUrl/hls/${v.id}/index.m3u8"))
}

internal fun BackendStub.reviews(id: String): Res {
    val v = video(id)
    return ok("data" to db.reviews.filter { it.videoId == v.id }.reversed().map { rv ->
        linkedMapOf("id" to rv.id, "user_id" to rv.userId, "video_id" to rv.videoId, "text" to rv.text, "created_at" to rv.at,
            "user" to db.users.firstOrNull { it.id == rv.userId }?.let { userJson(it, false) })
    })
}

/** /hls/<id>/index.m3u8 lasts the video's duration, /hls/<id>/trailer.m3u8 two minutes; segments are not served. */
internal fun BackendStub.hls(rest: String): Res {
    val v = rest.substringBefore('/').toIntOrNull()?.let { db.vids[it] } ?: throw err(404, "Видео не найдено")
    val seconds = when (rest.substringAfter('/', "")) {
        "index.m3u8" -> v.minutes * 60
        "trailer.m3u8" -> 120
        else -> throw err(404, "Нет такого файла")
    }
    val text = buildString {
        append("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n#EXT-X-MEDIA-SEQUENCE:0\n")
        for (i in 0 until (seconds + 9) / 10) append("#EXTINF:10.0,\nseg$i.ts\n")
        append("#EXT-X-ENDLIST\n")
    }
    return Res(200, "application/vnd.apple.mpegurl", text.toByteArray())
}
