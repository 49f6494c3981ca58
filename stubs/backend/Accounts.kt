// Stand-in for the app's backend server (which can't be had): accounts (sign-up by email or phone
// with OTP, sign-in, token exchange for Google/Facebook, password reset and change, profiles),
// favourites, purchases, ratings, reviews, orders and the payment page that asks the billing
// stand-in. OTPs and reset codes go to the server's log as an SMS/mail gateway stand-in would.
package backend

import java.security.MessageDigest
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

internal fun BackendStub.userJson(u: User, withToken: Boolean): Map<String, Any?> = linkedMapOf(
    "userid" to u.id, "username" to u.username, "email" to u.email, "phone" to u.phone, "avatar" to abs(u.avatar),
    "category" to 0, "country" to u.country, "level" to 0, "usr_status" to "active",
    "token" to if (withToken) u.token else "",
    "profile" to u.profiles.map(::profileJson),
    "subscription" to db.activeSub(u)?.let {
        linkedMapOf("subscription_id" to it.id, "userid" to it.userId, "start_date" to "${it.start}",
            "end_date" to "${it.end}", "package_name" to it.name)
    })

internal fun profileJson(p: Profile) = linkedMapOf("user_profile_id" to p.id, "first_name" to p.name, "maturity_level" to p.level)

/** The user of the "Authorization: Bearer <token>" header, or 401. */
internal fun BackendStub.auth(r: Req) = viewer(r) ?: throw err(401, "Unauthenticated.")

private fun BackendStub.authOk(u: User, message: String) =
    ok("emailStatus" to (u.email != null), "message" to message, "user" to userJson(u, true))

internal fun BackendStub.signIn(r: Req): Res {
    val u = db.find(r.s("username"))?.takeIf { it.password == r.body.str("password") }
        ?: throw err(401, "Неверный логин или пароль")
    return authOk(u, "Вы вошли")
}

internal fun BackendStub.signUp(r: Req): Res {
    val username = r.s("username").orEmpty()
    val email = r.s("email")?.takeIf { it.isNotEmpty() }
    val phone = phoneOf(r.s("phone"))
    val password = r.body.str("password").orEmpty()
    if (username.isEmpty() || (email == null && phone == null)) throw err(400, "Укажите имя пользователя и email или телефон")
    if (email != null && !Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) throw err(400, "Неправильный email")
    if (password.length < 5) throw err(400, "Пароль слишком короткий")
    if (r.body.str("c_password") != null && r.body.str("c_password") != password) throw err(400, "Пароли не совпадают")
    if (db.find(username) != null || db.find(email) != null || (phone != null && db.users.any { it.phone == phone }))
        throw err(409, if (email != null) "Такой email уже зарегистрирован" else "Такой номер уже зарегистрирован")
    return authOk(db.newUser(username, email, phone, password, r.s("country") ?: "KG"), "Регистрация прошла успешно")
}

private fun phoneParam(r: Req) = phoneOf(r.s("phone")) ?: throw err(400, "Укажите номер телефона")

internal fun BackendStub.phoneExists(r: Req): Res {
    val phone = phoneParam(r)
    if (db.users.any { it.phone == phone }) throw err(409, "Такой номер уже зарегистрирован")
    return ok("message" to "Номер свободен")
}

internal fun BackendStub.sendOtp(r: Req): Res {
    val phone = phoneParam(r)
    val code = "${10000 + rnd.nextInt(90000)}"
    db.otps[phone] = code
    logLine("SMS to $phone: code $code")
    return ok("message" to "Код отправлен")
}

/** A right code is used up; the user is there only when the phone already has an account. */
internal fun BackendStub.checkCode(r: Req): Res {
    val phone = phoneParam(r)
    val code = r.s("code")
    if (code == null || db.otps[phone] != code) throw err(400, "Неверный код")
    db.otps.remove(phone)
    return ok("emailStatus" to false, "message" to "Код подтверждён",
        "user" to db.users.firstOrNull { it.phone == phone }?.let { userJson(it, true) })
}

internal fun BackendStub.forgotPassword(r: Req): Res {
    val email = r.s("email")?.takeIf { it.isNotEmpty() }
    val phone = phoneOf(r.s("phone"))
    if (email == null && phone == null) throw err(400, "Укажите email или телефон")
    val u = db.users.firstOrNull { (email != null && it.email.equals(email, true)) || (phone != null && it.phone == phone) }
        ?: throw err(404, "Пользователь не найден")
    val code = digits(5)
    db.resetCodes[u.id] = code
    logLine(if (email != null) "MAIL to ${u.email}: password reset code $code" else "SMS to ${u.phone}: password reset code $code")
    return ok("message" to "Код восстановления отправлен", "user" to userJson(u, false))
}

internal fun BackendStub.resetPassword(r: Req): Res {
    val u = db.users.firstOrNull { it.id == r.i("user_id") } ?: throw err(404, "Пользователь не найден")
    val code = r.s("code")
    if (code == null || db.resetCodes[u.id] != code) throw err(400, "Неверный код")
    val password = r.body.str("new_password").orEmpty()
    if (password.length < 5) throw err(400, "Пароль слишком короткий")
    u.password = password
    db.resetCodes.remove(u.id)
    return ok("message" to "Пароль успешно изменен")
}

/** Errors in the app's ChangePasswordError shape {errors: {message, error[]}}. */
internal fun BackendStub.changePassword(r: Req): Res {
    val u = auth(r)
    val new = r.body.str("new_password").orEmpty()
    val problem = when {
        r.body.str("old_password") != u.password -> "Неверный текущий пароль"
        new.length < 6 -> "Пароль должен содержать не менее 6 символов"
        new != r.body.str("new_password_repeat") -> "Новые пароли не совпадают"
        else -> null
    }
    if (problem != null) throw Fail(json(422, mapOf("status" to 422, "message" to problem,
        "errors" to mapOf("message" to "Ошибка проверки данных", "error" to listOf(problem)))))
    u.password = new
    return ok("message" to "Пароль изменен")
}

internal fun BackendStub.addProfile(r: Req): Res {
    val u = auth(r)
    val name = r.s("first_name").orEmpty()
    val level = r.s("maturity_level")?.takeIf { it.isNotEmpty() && it != "null" }
    if (name.isEmpty()) throw err(400, "Укажите имя профиля")
    if (level != null && level !in LEVELS) throw err(400, "Неизвестный возрастной уровень: $level")
    if (u.profiles.size >= 5) throw err(400, "Можно создать не более 5 профилей")
    val p = Profile(db.nextProfile++, name, level).also { u.profiles += it }
    return ok("message" to "Профиль создан", "data" to profileJson(p))
}

internal fun BackendStub.me(r: Req) = ok("data" to userJson(auth(r), true))

/** GET /api/users/list/{id}: the token's user, asked for by its user id or one of its profile ids. */
internal fun BackendStub.userList(r: Req, id: String): Res {
    val u = auth(r)
    val n = id.toIntOrNull()
    if (n != u.id && u.profiles.none { it.id == n }) throw err(403, "Нет доступа к этому пользователю")
    return ok("users" to userJson(u, true))
}

/** Google/Facebook: the sign-in service is not rebuilt; a token maps to one user, made the first time. */
internal fun BackendStub.social(r: Req, provider: String): Res {
    val token = r.q("code")?.trim()?.takeIf { it.isNotEmpty() } ?: throw err(401, "Пустой токен")
    val key = "$provider:$token"
    val u = db.social[key]?.let { id -> db.users.first { it.id == id } } ?: run {
        val hash = MessageDigest.getInstance("SHA-256").digest(token.toByteArray()).joinToString("") { "%02x".format(it) }
        var name = "${provider}_${hash.take(10)}"
        while (db.find(name) != null) name += "_"
        db.newUser(name, null, null, newToken(), "KG").also { db.social[key] = it.id }
    }
    return json(200, linkedMapOf("status" to 200, "message" to "OK", "data" to userJson(u, true)))
}

private fun BackendStub.userPage(r: Req, u: User, ids: List<Int>): Map<String, Any> {
    val level = level(r)
    val list = ids.mapNotNull { db.vids[it] }.filter { it.allowed(level) }
    val show: (Vid) -> Any = { videoJson(it, db.canWatch(u, it)) }
    return if (r.q("paginate") == "1") pageOf(list, page(r), show) else mapOf("data" to list.map(show))
}

internal fun BackendStub.myList(r: Req): Res {
    val u = auth(r)
    return ok("data" to mapOf("my_list" to userPage(r, u, db.favs[u.id].orEmpty().reversed())))
}

internal fun BackendStub.myPurchases(r: Req): Res {
    val u = auth(r)
    val ids = db.orders.values.filter { it.paid && it.userId == u.id }.mapNotNull { it.videoId }.distinct().reversed()
    return ok("data" to mapOf("my_purchases" to userPage(r, u, ids)))
}

internal fun BackendStub.addFavourite(r: Req): Res {
    val u = auth(r)
    val v = video("${r.i("videoid")}")
    db.favs.getOrPut(u.id) { LinkedHashSet() }.add(v.id)
    return ok("message" to "Добавлено в избранное")
}

internal fun BackendStub.rate(r: Req): Res {
    val u = auth(r)
    val v = video("${r.i("videoid")}")
    val rate = r.i("rate") ?: 0
    if (rate !in 1..10) throw err(400, "Оценка должна быть от 1 до 10")
    if (!db.rated.add("${u.id}:${v.id}")) throw err(409, "Вы уже оценили это видео")
    v.rating = Math.round((v.rating * v.ratedBy + rate) / (v.ratedBy + 1) * 10) / 10.0
    v.ratedBy++
    return ok("message" to "Спасибо за оценку", "rating" to v.rating, "rated_by" to "${v.ratedBy}")
}

internal fun BackendStub.createReview(r: Req): Res {
    val u = auth(r)
    val v = video("${r.i("video_id")}")
    val text = r.s("text").orEmpty()
    if (text.isEmpty()) throw err(400, "Пустой отзыв")
    val at = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
    db.reviews += Review(db.nextReview++, u.id, v.id, text, at)
    return ok("message" to "Отзыв добавлен")
}

/** POST /api/payment/create: an order for one "ppv" video ("pvod") or for a package ("package"). */
internal fun BackendStub.createOrder(r: Req): Res {
    val u = auth(r)
    val paySystem = r.s("pay_system")
    if (paySystem != "bs" && paySystem != "paybox") throw err(400, "Неизвестная платёжная система")
    val amount = r.i("amount")
    val o = when (r.s("type")) {
        "pvod" -> {
            val v = video("${r.i("video_id")}")
            if (v.premium != "ppv") throw err(400, "Это видео нельзя купить отдельно")
            if (amount != v.credits) throw err(400, "Неверная сумма")
            if (db.paidVideo(u, v.id)) throw err(409, "Видео уже оплачено")
            db.order(u, "pvod", v.id, null, v.credits, paySystem)
        }
        "package" -> {
            val p = db.pkgs[r.i("package_id")] ?: throw err(404, "Пакет не найден")
            if (amount != p.price) throw err(400, "Неверная сумма")
            db.order(u, "package", null, p.id, p.price, paySystem)
        }
        else -> throw err(400, "Неизвестный тип заказа")
    }
    val url = "$baseUrl/pay/${o.id}"
    return ok("message" to "Заказ создан", "data" to linkedMapOf("paybox_url" to url, "pg_redirect_url" to url,
        "pg_payment_id" to o.paymentId, "order_id" to o.id, "result" to 1, "pay_code" to o.payCode))
}

/** GET /pay/<order>: asks billing (outside the state lock) and redirects to the success or failure page. */
internal fun BackendStub.pay(id: String): Res {
    val d = synchronized(lock) { db }
    val o = synchronized(lock) { d.orders[id] } ?: return html(404, "Заказ не найден")
    val paid = o.paid || try { billing(id) } catch (e: Exception) { false }
    if (paid) synchronized(lock) { d.paid(o) }
    val to = "$baseUrl/payment/${if (paid) "success" else "failure"}?order=$id"
    return Res(302, "text/html; charset=utf-8", "<a href=\"$to\">$to</a>".toByteArray(), to)
}
