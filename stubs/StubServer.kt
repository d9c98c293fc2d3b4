// Stands in for the shop's server (a test stand-in, not the real server): the app's actions at
// api/index.php?a=ACTION, uploaded files and the receipt page, with its state in memory, seeded
// from stubs/seed.json. It sends no mail: the login codes it makes are logged and kept for tests.
package stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.file.Files
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.UUID
import java.util.concurrent.Executors
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject

/** A failed action, answered as {"error": message} with [status]. */
class StubError(val status: Int, msg: String) : Exception(msg)

private fun fail(msg: String, status: Int = 400): Nothing = throw StubError(status, msg)
private fun JSONObject.s(k: String) = if (has(k) && !isNull(k)) optString(k, "") else ""
private fun objs(a: JSONArray?) = if (a == null) emptyList() else (0 until a.length()).mapNotNull { a.optJSONObject(it) }
private fun strs(a: JSONArray?) = if (a == null) emptyList() else (0 until a.length()).map { a.optString(it) }
private fun ok() = JSONObject().put("ok", true)
private fun now() = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))

class StubServer {
    private class Session(var email: String? = null, var admin: Boolean = false, var techId: String? = null)

    private val seed = JSONObject(File("stubs/seed.json").takeIf { it.isFile }?.readText()
        ?: StubServer::class.java.getResource("seed.json")?.readText() ?: error("stubs/seed.json not found: run from the project folder."))
    private val dir = Files.createTempDirectory("stub-uploads").toFile()
    private val pins = objs(seed.getJSONArray("techs")).associate { it.s("id") to it.s("pin") }.toMutableMap()
    private val codes = mutableMapOf<String, String>()
    private val sessions = mutableMapOf<String, Session>()
    private val exec = Executors.newSingleThreadExecutor { Thread(it, "stub-server").apply { isDaemon = true } }
    private var server: HttpServer? = null

    // The state, changed only under synchronized(this); tests read it after a call has finished.
    val requests = mutableListOf<JSONObject>()
    val items = objs(seed.getJSONArray("inventory")).onEach { setPhotos(it, emptyList()); it.put("video", "") }.toMutableList()
    val techs = objs(seed.getJSONArray("techs")).map { JSONObject(it.toString()).apply { remove("pin") } }.toMutableList()
    /** Customers by email: the "me" object of each. */
    val customers = mutableMapOf<String, JSONObject>()
    private var nextReq = 1001
    private var nextItem = items.maxOf { it.s("id").drop(1).toIntOrNull() ?: 100 } + 1
    private var nextTech = techs.maxOf { it.s("id").drop(1).toIntOrNull() ?: 0 } + 1

    var base = ""
        private set

    /** Binds 127.0.0.1 on [port] (a free one when 0) and serves until [stop]. */
    fun start(port: Int = 0): StubServer {
        val srv = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        srv.createContext("/") { handle(it) }
        srv.executor = exec
        srv.start()
        server = srv
        base = "http://127.0.0.1:${srv.address.port}/"
        return this
    }

    fun stop() {
        server?.stop(0)
        exec.shutdown()
        dir.deleteRecursively()
    }

    /** The last login code made for [email] and not yet used. */
    fun codeFor(email: String): String? = synchronized(this) { codes[email.trim().lowercase()] }

    private fun handle(ex: HttpExchange) {
        try {
            val body = ex.requestBody.readBytes()
            synchronized(this) { route(ex, body) }
        } catch (e: Exception) {
            if (e !is StubError) e.printStackTrace()
            val reply = JSONObject().put("error", e.message ?: "Bad request.").toString().toByteArray()
            runCatching { send(ex, (e as? StubError)?.status ?: 400, "application/json; charset=utf-8", reply) }
        } finally {
            ex.close()
        }
    }

    private fun route(ex: HttpExchange, body: ByteArray) {
        val sid = ex.requestHeaders["Cookie"].orEmpty().flatMap { it.split(';') }.map { it.trim() }
            .firstOrNull { it.startsWith("sid=") }?.removePrefix("sid=")
        val s = sessions[sid] ?: Session().also {
            val id = UUID.randomUUID().toString().replace("-", "")
            sessions[id] = it
            val expires = DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC).plusDays(30))
            ex.responseHeaders.add("Set-Cookie", "sid=$id; Path=/; Max-Age=2592000; Expires=$expires; HttpOnly")
        }
        val q = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val path = ex.requestURI.path.trimStart('/')
        when {
            path == "api/index.php" && ex.requestMethod == "POST" -> {
                val type = ex.requestHeaders.getFirst("Content-Type").orEmpty()
                val parts = if (type.startsWith("multipart/", true)) parseMultipart(type, body) else emptyList()
                val json = parts.firstOrNull { it.name == "json" }?.data ?: body
                val data = JSONObject(json.toString(Charsets.UTF_8).ifBlank { "{}" })
                val reply = act(q["a"].orEmpty(), data, parts.filter { it.fileName != null }, s)
                send(ex, 200, "application/json; charset=utf-8", reply.toString().toByteArray())
            }
            path == "api/file.php" -> file(ex, q["f"].orEmpty())
            path.startsWith("uploads/p/") -> file(ex, path.removePrefix("uploads/p/"))
            path == "api/receipt.php" -> send(ex, 200, "text/html; charset=utf-8", receipt(q["id"].orEmpty(), s).toByteArray())
            else -> fail("Not found.", 404)
        }
    }

    private fun send(ex: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun file(ex: HttpExchange, name: String) {
        val f = File(dir, name).takeIf { name.isNotEmpty() && '/' !in name && '\\' !in name && it.isFile } ?: fail("File not found.", 404)
        val type = when (f.extension.lowercase()) {
            "jpg", "jpeg" -> "image/jpeg"; "png" -> "image/png"; "webp" -> "image/webp"
            "mp4" -> "video/mp4"; "mov" -> "video/quicktime"; "webm" -> "video/webm"
            else -> "application/octet-stream"
        }
        send(ex, 200, type, f.readBytes())
    }

    // ---- the actions ----

    private fun act(a: String, j: JSONObject, files: List<Upload>, s: Session): JSONObject = when (a) {
        "boot" -> JSONObject().put("models", seed.getJSONArray("models"))
            .put("inventory", JSONArray(items.reversed().filter { it.s("status") == "available" || it.s("status") == "reserved" }
                .map { JSONObject(it.toString()).apply { remove("cost") } }))
            .put("repairs", seed.getJSONArray("repairs")).put("reviews", seed.getJSONObject("reviews"))
            .put("me", s.email?.let { customers[it] } ?: JSONObject.NULL).put("admin", s.admin)
            .put("tech", s.techId?.let { tech(it) } ?: JSONObject.NULL)
        "send_code" -> {
            val email = j.s("email").trim().lowercase()
            if ('@' !in email) fail("Enter your Gmail address.")
            val code = "%06d".format(Random.nextInt(1_000_000))
            codes[email] = code
            println("[stub] login code for $email: $code")
            ok()
        }
        "verify_code" -> {
            val email = j.s("email").trim().lowercase()
            if (codes[email] == null || codes[email] != j.s("code").trim()) fail("Wrong code.")
            codes.remove(email)
            s.email = email
            JSONObject().put("me", customers.getOrPut(email) {
                JSONObject().put("email", email).apply { for (k in ME) put(k, "") }
            })
        }
        "logout" -> { s.email = null; ok() }
        "admin_logout" -> { s.admin = false; ok() }
        "tech_logout" -> { s.techId = null; ok() }
        "profile_save" -> {
            val me = customer(s)
            for (k in ME) me.put(k, j.s(k).trim())
            JSONObject().put("me", me)
        }
        "coupon" -> JSONObject().put("coupon", coupon(j.s("code"), j.s("type")) ?: fail("Coupon not valid."))
        "sell_create" -> {
            val me = withDetails(s)
            val c = coupon(j.s("coupon"), "sell")
            newRequest("sell", me, j, listOf("cat", "brand", "model", "storage"),
                "device" to "${j.s("brand")} ${j.s("model")}".trim(), "answers" to (j.optJSONArray("answers") ?: JSONArray()),
                "bonus" to (c?.optInt("amount") ?: 0), "coupon" to (c?.s("code") ?: ""))
        }
        "buy_create" -> {
            val me = customer(s)
            val item = items.firstOrNull { it.s("id") == j.s("itemId") && it.s("status") == "available" }
                ?: fail("This item is no longer available.")
            val c = coupon(j.s("coupon"), "buy")
            item.put("status", "reserved")
            newRequest("buy", me, j, listOf("itemId", "exchangeId"),
                "device" to "${item.s("brand")} ${item.s("name")}", "cat" to item.s("cat"), "brand" to item.s("brand"),
                "model" to item.s("name"), "storage" to item.s("storage"), "price" to item.optInt("price"),
                "discount" to (c?.optInt("amount") ?: 0), "coupon" to (c?.s("code") ?: ""))
        }
        "repair_create" -> {
            val me = withDetails(s)
            val c = coupon(j.s("coupon"), "repair")
            val ids = strs(j.optJSONArray("issues"))
            val picked = objs(seed.getJSONArray("repairs")).filter { it.s("id") in ids }
            val sum = picked.sumOf { it.optInt("price") }
            val notes = j.s("notes").trim()
            newRequest("repair", me, j, listOf("cat", "brand", "model"),
                "device" to "${j.s("brand")} ${j.s("model")}".trim(), "issue" to picked.joinToString(", ") { it.s("name") },
                "quote" to sum, "price" to sum, "discount" to (c?.optInt("amount") ?: 0), "coupon" to (c?.s("code") ?: ""),
                "answers" to JSONArray(if (notes.isEmpty()) emptyList() else listOf("Notes: $notes")))
        }
        "orders" -> {
            val me = customer(s)
            JSONObject().put("requests", JSONArray(requests.filter { it.s("email") == me.s("email") }.reversed()))
        }
        "admin_login" -> {
            val admin = seed.getJSONObject("admin")
            if (j.s("user").trim() != admin.s("user") || j.s("pass") != admin.s("pass")) fail("Wrong user or password.", 401)
            s.admin = true
            ok()
        }
        "tech_login" -> {
            val t = techs.firstOrNull { it.s("phone") == j.s("phone").trim() && pins[it.s("id")] == j.s("pin").trim() }
                ?: fail("Wrong mobile number or PIN.", 401)
            s.techId = t.s("id")
            JSONObject().put("tech", t)
        }
        "tech_jobs" -> {
            if (!s.admin && s.techId == null) fail("Technician login needed.", 401)
            val jobs = requests.filter { it.s("techId").isNotEmpty() && (s.admin || it.s("techId") == s.techId) }
            JSONObject().put("jobs", JSONArray(jobs.reversed()))
                .put("checklist", seed.getJSONObject("checklist"))
        }
        "admin_data" -> {
            admin(s)
            JSONObject().put("requests", JSONArray(requests.reversed())).put("inventory", JSONArray(items.reversed()))
                .put("techs", JSONArray(techs)).put("uploadLimit", seed.optLong("uploadLimit"))
        }
        "req_update" -> {
            admin(s)
            val r = req(j.s("id"))
            when (val field = j.s("field")) {
                "status", "notes" -> r.put(field, j.s("value"))
                "tech" -> assign(r, j.s("value"))
                else -> fail("Unknown field.")
            }
            ok()
        }
        "req_assign" -> { admin(s); assign(req(j.s("id")), j.s("techId")); ok() }
        "delete_req" -> { admin(s); requests.remove(req(j.s("id"))); ok() }
        "req_to_stock" -> {
            admin(s)
            val r = req(j.s("id"))
            if (r.s("type") != "sell" || r.s("status") != "Paid") fail("Only a paid sell request can go to stock.")
            val x = stockFrom(r, "available")
            JSONObject().put("entry", JSONObject().put("id", x.s("id")).put("deviceName", r.s("device")))
        }
        "stock_from_request" -> { admin(s); JSONObject().put("id", stockFrom(req(j.s("id")), "reserved").s("id")) }
        "inv_add", "inv_update" -> {
            admin(s)
            val x = if (a == "inv_add") newItem() else item(j.s("id"))
            val texts = listOf("cat", "brand", "name", "storage", "color", "grade", "price_mode",
                "battery", "warranty", "age", "imei", "description", "status")
            for (k in texts) if (j.has(k)) x.put(k, j.s(k))
            for (k in listOf("price", "mrp", "cost")) if (j.has(k)) x.put(k, j.optInt(k))
            if (j.has("includes")) x.put("includes", j.optJSONArray("includes") ?: JSONArray())
            setPhotos(x, strs(x.optJSONArray("photos")) + files.filter { it.name == "photos[]" }.map { save(it) })
            if (j.optBoolean("removeVideo")) x.put("video", "")
            files.firstOrNull { it.name == "video" }?.let { x.put("video", "uploads/p/" + save(it)) }
            JSONObject().put("id", x.s("id"))
        }
        "inv_photo_del" -> {
            admin(s)
            val x = item(j.s("id"))
            val photos = strs(x.optJSONArray("photos"))
            val (file, cover) = j.s("file") to j.s("cover")
            when {
                file in photos -> { setPhotos(x, photos - file); File(dir, file).delete() }
                cover in photos -> setPhotos(x, listOf(cover) + (photos - cover))
                else -> fail("Photo not found.", 404)
            }
            ok()
        }
        "job_complete" -> {
            if (!s.admin && s.techId == null) fail("Technician login needed.", 401)
            val r = req(j.s("id"))
            if (!s.admin && r.s("techId") != s.techId) fail("This job is not assigned to you.", 403)
            val photos = files.filter { it.name == "photos[]" }.map { save(it) }
            val idFile = files.firstOrNull { it.name == "id_photo" }?.let { save(it) } ?: ""
            val png = j.s("signature").substringAfter("base64,", "")
            val sig = if (png.isEmpty()) "" else save(Base64.getDecoder().decode(png), "png")
            r.put("imei", j.s("imei")).put("idType", j.s("id_type")).put("idNumber", j.s("id_number"))
                .put("payMethod", j.s("pay_method")).put("payRef", j.s("pay_ref")).put("priceNote", j.s("price_note"))
                .put("workDone", j.s("work_done")).put("finalPrice", j.s("final_price").filter { it.isDigit() }.toIntOrNull() ?: 0)
                .put("checklist", j.optJSONObject("checklist") ?: JSONObject()).put("photos", JSONArray(photos))
                .put("idFile", idFile).put("signature", sig).put("files", JSONArray(listOf(idFile, sig).filter { it.isNotEmpty() }))
                .put("status", if (r.s("type") == "sell") "Paid" else "Completed")
            // A completed purchase sells its item.
            if (r.s("type") == "buy") items.firstOrNull { it.s("id") == r.s("itemId") }?.put("status", "sold")
            ok().put("request", r)
        }
        "tech_add" -> {
            admin(s)
            if (j.s("name").isBlank() || j.s("phone").isBlank() || j.s("pin").isBlank()) fail("Enter name, phone and PIN.")
            val t = JSONObject().put("id", "T${nextTech++}").put("name", j.s("name").trim())
                .put("phone", j.s("phone").trim()).put("area", j.s("area").trim())
            pins[t.s("id")] = j.s("pin").trim()
            techs += t
            JSONObject().put("tech", t)
        }
        else -> fail("Unknown action.", 404)
    }

    // ---- helpers of the actions ----

    private fun customer(s: Session): JSONObject = s.email?.let { customers[it] } ?: fail("Log in first.", 401)

    private fun withDetails(s: Session) = customer(s).also {
        if (it.s("name").isEmpty() || it.s("phone").isEmpty()) fail("Add your name and phone first.")
    }

    private fun admin(s: Session) { if (!s.admin) fail("Admin login needed.", 401) }

    private fun tech(id: String) = techs.firstOrNull { it.s("id") == id }

    private fun req(id: String) = requests.firstOrNull { it.s("id") == id } ?: fail("Request not found.", 404)

    private fun item(id: String) = items.firstOrNull { it.s("id") == id } ?: fail("Item not found.", 404)

    /** The coupon [code] for [type] with its amount, null for no code; an unknown or other-type code fails. */
    private fun coupon(code: String, type: String): JSONObject? {
        if (code.isBlank()) return null
        val c = objs(seed.getJSONArray("coupons"))
            .firstOrNull { it.s("code").equals(code.trim(), true) && type in strs(it.optJSONArray("types")) } ?: fail("Coupon not valid.")
        return JSONObject().put("code", c.s("code")).put("type", type).put("amount", c.optInt("amount"))
    }

    /** A new request of [type] for the customer [me]: the booking and [copied] fields from [j], then [fields]. */
    private fun newRequest(type: String, me: JSONObject, j: JSONObject, copied: List<String>, vararg fields: Pair<String, Any>): JSONObject {
        val r = JSONObject().put("id", "R${nextReq++}").put("type", type).put("status", "New").put("created", now())
        for (k in listOf("email") + ME) r.put(k, me.s(k))
        val texts = listOf("device", "cat", "brand", "model", "storage", "issue", "coupon", "exchangeId", "itemId", "techId", "tech", "notes")
        for (k in texts) r.put(k, "")
        for (k in listOf("price", "quote", "discount", "bonus", "exchangeValue")) r.put(k, 0)
        r.put("answers", JSONArray())
        for (k in listOf("mode", "date", "slot") + copied) r.put(k, j.s(k))
        for ((k, v) in fields) r.put(k, v)
        requests += r
        return JSONObject().put("id", r.s("id")).put("request", r)
    }

    private fun assign(r: JSONObject, techId: String) {
        val t = if (techId.isEmpty()) null else tech(techId) ?: fail("Technician not found.", 404)
        r.put("techId", techId).put("tech", t?.s("name") ?: "")
        if (t != null && r.s("status") == "New") r.put("status", "Assigned")
    }

    private fun newItem() = JSONObject().put("id", "I${nextItem++}").put("created", now()).put("status", "available").apply {
        for (k in listOf("brand", "name", "storage", "color", "battery", "warranty", "age", "imei", "description", "video")) put(k, "")
        put("cat", "mobile").put("grade", "Good").put("price_mode", "show").put("price", 0).put("mrp", 0).put("cost", 0)
        put("includes", JSONArray())
        setPhotos(this, emptyList())
        items += this
    }

    /** A stock item made from request [r]; its price is left to the admin, so it shows "call". */
    private fun stockFrom(r: JSONObject, status: String) = newItem().put("status", status).put("cat", r.s("cat"))
        .put("brand", r.s("brand")).put("name", r.s("model")).put("storage", r.s("storage")).put("imei", r.s("imei"))
        .put("cost", r.optInt("finalPrice")).put("price_mode", "call")

    private fun setPhotos(x: JSONObject, photos: List<String>) {
        x.put("photos", JSONArray(photos)).put("images", JSONArray(photos.map { "uploads/p/$it" }))
    }

    private fun save(u: Upload) = save(u.data, u.fileName.orEmpty().substringAfterLast('.', "bin"))

    /** Stores [data] in the upload folder under a generated name and returns that name. */
    private fun save(data: ByteArray, ext: String): String {
        val name = UUID.randomUUID().toString().take(13).replace("-", "") + "." +
            ext.lowercase().filter { it.isLetterOrDigit() }.ifEmpty { "bin" }
        File(dir, name).writeBytes(data)
        return name
    }

    /** The HTML receipt of closed request [id], for its customer, an admin or a technician. */
    private fun receipt(id: String, s: Session): String {
        val r = req(id)
        if (!s.admin && s.techId == null && (s.email == null || s.email != r.s("email"))) fail("Not allowed.", 403)
        if (r.s("status") != "Paid" && r.s("status") != "Completed") fail("No receipt before the request is closed.", 404)
        fun money(k: String) = if (r.optInt(k) > 0) "₹%,d".format(r.optInt(k)) else ""
        val rows = listOf("Request" to r.s("id"), "Date" to r.s("created"), "Type" to r.s("type"), "Status" to r.s("status"),
            "Customer" to r.s("name"), "Phone" to r.s("phone"), "Device" to r.s("device"), "IMEI" to r.s("imei"),
            "Issue" to r.s("issue"), "Work done" to r.s("workDone"), "Price" to money("price"), "Coupon discount" to money("discount"),
            "Coupon bonus" to money("bonus"), "Final price" to money("finalPrice"), "Note" to r.s("priceNote"),
            "Payment" to "${r.s("payMethod")} ${r.s("payRef")}".trim()).filter { it.second.isNotEmpty() }
        fun esc(t: String) = t.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
        return "<!doctype html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">" +
            "<title>Receipt ${esc(id)}</title></head><body><h1>Receipt</h1><table>" +
            rows.joinToString("") { "<tr><th align=\"left\">${esc(it.first)}</th><td>${esc(it.second)}</td></tr>" } + "</table>" +
            (if (r.s("signature").isNotEmpty()) "<p>Signature</p><img src=\"file.php?f=${esc(r.s("signature"))}\" width=\"240\">" else "") +
            "</body></html>"
    }

    private companion object {
        /** The customer's details, as in the "me" object besides its email. */
        val ME = listOf("name", "phone", "address", "landmark", "pin", "upi")
    }
}
