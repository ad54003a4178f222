// Server replacement, not the BS Korean servers: one HTTP server on 127.0.0.1 that answers what ApiLearningClient
// (the account API under /wp-json/korean-app/v1) and WordDbLearningClient (the WordDB mobile release host and its
// public practice fallback) call. Words come from stubs/server/words.json; members, tokens, study records and review
// queues are kept in memory while it runs. Alone: mvn -q test-compile exec:java -Dexec.args=8080
package stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

class StubServer(port: Int = 0, dataFile: File = File("stubs/server/words.json")) {
    private val words = JSONArray(dataFile.readText()).let { array -> (0 until array.length()).map { array.getJSONObject(it) } }
    private val members = mutableMapOf<String, Member>()
    private val tokens = mutableMapOf<String, String>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"
    val apiBaseUrl: String get() = "$baseUrl$API"

    private class Member(val email: String, val displayName: String, val nativeLanguage: String, val level: String) {
        var salt = ""
        var passwordHash = ""
        val records = mutableListOf<JSONObject>()
        val reviewQueue = linkedMapOf<String, JSONObject>()
    }

    private class HttpError(val status: Int, message: String) : Exception(message)

    fun start(): StubServer = apply {
        server.createContext("/") { exchange -> respond(exchange) }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun respond(exchange: HttpExchange) {
        val (status, body) = try {
            200 to synchronized(this) { route(exchange) }
        } catch (error: HttpError) {
            error.status to JSONObject().put("message", error.message)
        }
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(exchange: HttpExchange): JSONObject {
        val method = exchange.requestMethod
        val path = exchange.requestURI.path
        val query = exchange.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val text = exchange.requestBody.bufferedReader().readText()
        val body = if (text.isBlank()) JSONObject() else JSONObject(text)
        val account = exchange.requestHeaders.getFirst("Authorization")?.let { member(it.removePrefix("Bearer ")) }
        val language = account?.nativeLanguage ?: "en"
        val itemsRoute = Regex("/api/v1/mobile/releases/([^/]+)/items").matchEntire(path)
        val wordsRoute = Regex("$API/learning-sets/([^/]+)/words").matchEntire(path)
        return when {
            method == "POST" && path == "$API/auth/signup" -> signup(body)
            method == "POST" && path == "$API/auth/login" -> login(body)
            method == "POST" && path == "$API/auth/google" -> google(body)
            method == "DELETE" && path == "$API/me" -> deleteMember(signedIn(account))
            method == "GET" && path == "$API/learning-sets" -> JSONObject().put("learning_sets", JSONArray(learningSets()))
            method == "GET" && wordsRoute != null -> setWords(wordsRoute.groupValues[1], language)
            method == "GET" && path == "$API/questions" -> questions(query["set_id"].orEmpty(), language)
            method == "POST" && path == "$API/study-records/batch" -> saveRecords(signedIn(account), body)
            method == "GET" && path == "$API/review-queue" -> reviewQueue(signedIn(account), query["limit"]?.toIntOrNull() ?: 50)
            method == "GET" && path == "/api/v1/mobile/releases/latest" -> release(query["locale"].orEmpty())
            method == "GET" && itemsRoute != null -> releaseItems(itemsRoute.groupValues[1], query)
            method == "GET" && path == "/api/practice/session" -> practice(query)
            else -> throw HttpError(404, "No route for $method $path")
        }
    }

    private fun signup(body: JSONObject): JSONObject {
        val email = body.optString("email").trim().lowercase()
        val password = body.optString("password")
        if (email.isBlank() || password.isBlank()) throw HttpError(400, "Email and password are required")
        if (email in members) throw HttpError(409, "Email is already registered")
        val member = Member(
            email,
            body.optString("display_name").ifBlank { email.substringBefore("@") },
            body.optString("native_language", "en"),
            body.optString("level", "beginner"),
        )
        member.salt = randomToken()
        member.passwordHash = hash(member.salt, password)
        members[email] = member
        return session(member)
    }

    private fun login(body: JSONObject): JSONObject {
        val email = body.optString("email").trim().lowercase()
        val password = body.optString("password")
        if (email.isBlank() || password.isBlank()) throw HttpError(400, "Email and password are required")
        val member = members[email]
        if (member == null || member.passwordHash.isBlank() || member.passwordHash != hash(member.salt, password)) {
            throw HttpError(401, "Wrong email or password")
        }
        return session(member)
    }

    private fun google(body: JSONObject): JSONObject {
        // Only the payload, the second dot-separated part of the JWT, is base64url-decoded and
        // read, and the checks made are on the email and the nonce. Google's ID token verification
        // also checks the signature, issuer, audience and expiry; this stub checks none of these.
        val claims = runCatching {
            JSONObject(String(Base64.getUrlDecoder().decode(body.optString("id_token").split(".")[1])))
        }.getOrElse { throw HttpError(401, "Google ID token is not readable") }
        val email = claims.optString("email").lowercase()
        if (email.isBlank()) throw HttpError(401, "Google ID token has no email")
        if (claims.optString("nonce") != body.optString("nonce")) throw HttpError(401, "Google ID token nonce does not match")
        val member = members.getOrPut(email) {
            Member(email, claims.optString("name"), body.optString("native_language", "en"), body.optString("level", "beginner"))
        }
        return session(member)
    }

    private fun session(member: Member): JSONObject {
        val token = randomToken()
        tokens[token] = member.email
        val profile = JSONObject()
            .put("email", member.email)
            .put("display_name", member.displayName)
            .put("native_language", member.nativeLanguage)
            .put("level", member.level)
        return JSONObject().put("token", token).put("member", profile)
    }

    private fun member(token: String): Member =
        tokens[token]?.let { members[it] } ?: throw HttpError(401, "Token is not valid")

    private fun signedIn(account: Member?): Member = account ?: throw HttpError(401, "Sign-in required")

    private fun deleteMember(member: Member): JSONObject {
        members.remove(member.email)
        tokens.values.removeAll { it == member.email }
        return JSONObject()
            .put("deleted", true)
            .put("study_records_deleted", member.records.size)
            .put("review_items_deleted", member.reviewQueue.size)
    }

    private fun learningSets(): List<JSONObject> =
        words.map { it.getInt("topik_level") }.distinct().sorted().map { level ->
            JSONObject()
                .put("set_id", "account-topik-$level")
                .put("title", "TOPIK $level Account Words")
                .put("description", "Words of TOPIK level $level from your BS Korean account.")
                .put("level", "topik-$level")
        }

    private fun wordsOf(setId: String): List<JSONObject> {
        val level = setId.removePrefix("account-topik-").toIntOrNull() ?: throw HttpError(404, "Unknown set $setId")
        return words.filter { it.getInt("topik_level") == level }.ifEmpty { throw HttpError(404, "Unknown set $setId") }
    }

    private fun setWords(setId: String, language: String): JSONObject {
        val list = wordsOf(setId).map { word ->
            JSONObject()
                .put("word_id", word.getString("id"))
                .put("korean", word.getString("korean"))
                .put("meaning", word.localized("meaning", language))
                .put("example_ko", word.getString("example_ko"))
                .put("example_en", word.localized("example", language))
        }
        return JSONObject().put("words", JSONArray(list))
    }

    private fun questions(setId: String, language: String): JSONObject {
        val list = wordsOf(setId).map { word ->
            JSONObject()
                .put("question_id", (1000 + words.indexOf(word)).toString())
                .put("word_id", word.getString("id"))
                .put("question_type", word.getString("quiz_type"))
                .put("prompt", word.getString("korean"))
                .put("answer", word.localized("meaning", language))
        }
        return JSONObject().put("questions", JSONArray(list))
    }

    private fun saveRecords(member: Member, body: JSONObject): JSONObject {
        val records = body.optJSONArray("records") ?: throw HttpError(400, "records are required")
        val now = System.currentTimeMillis() / 1000
        var queued = 0
        for (index in 0 until records.length()) {
            val record = records.getJSONObject(index)
            member.records += record
            if (record.optBoolean("is_correct", true)) continue
            val wordId = record.optString("word_id")
            val word = words.firstOrNull { it.getString("id") == wordId }
            val item = member.reviewQueue.getOrPut(wordId) {
                JSONObject()
                    .put("word_id", wordId)
                    .put("korean", word?.getString("korean").orEmpty())
                    .put("meaning", word?.localized("meaning", member.nativeLanguage).orEmpty())
                    .put("set_id", record.optString("set_id"))
                    .put("set_title", "Account review")
                    .put("wrong_count", 0)
                    .put("review_count", 0)
            }
            item.put("wrong_count", item.getInt("wrong_count") + 1).put("last_wrong_at", now).put("next_review_at", now)
            queued += 1
        }
        return JSONObject().put("saved", records.length()).put("review_queued", queued)
    }

    private fun reviewQueue(member: Member, limit: Int): JSONObject {
        val items = member.reviewQueue.values.sortedByDescending { it.getInt("wrong_count") }.take(limit)
        return JSONObject().put("review_queue", JSONArray(items))
    }

    private fun release(locale: String): JSONObject =
        JSONObject()
            .put("release_id", "$RELEASE-${locale.ifBlank { "en" }}")
            .put("validation_status", "valid")
            .put("word_count", words.size)

    private fun releaseItems(releaseId: String, query: Map<String, String>): JSONObject {
        if (!releaseId.startsWith("$RELEASE-")) throw HttpError(404, "Unknown release $releaseId")
        val locale = releaseId.removePrefix("$RELEASE-")
        val type = query["type"].orEmpty()
        val items = words.map { word ->
            val id = word.getString("id")
            val payload = when (type) {
                "word" -> JSONObject()
                    .put("word_id", id)
                    .put("korean", word.getString("korean"))
                    .put("meaning", word.localized("meaning", locale))
                    .put("topik_level", word.getInt("topik_level"))
                    .put("bs_level", word.getInt("bs_level"))
                    .put("importance", word.getInt("importance"))
                    .put("primary_track", word.getString("primary_track"))
                    .put("tracks", word.getJSONArray("tracks"))
                    .put("categories", word.getJSONArray("categories"))
                    .put("situations", word.getJSONArray("situations"))
                "word_example" -> JSONObject()
                    .put("word_id", id)
                    .put("example_ko", word.getString("example_ko"))
                    .put("example_text", word.localized("example", locale))
                "quiz" -> JSONObject()
                    .put("quiz_id", "quiz-$id")
                    .put("related_word_id", id)
                    .put("quiz_type", word.getString("quiz_type"))
                    .put("question", word.getString("korean"))
                    .put("correct_answer", word.localized("meaning", locale))
                else -> throw HttpError(400, "Unknown item type $type")
            }
            JSONObject().put("item_id", "$type-$id").put("type", type).put("payload", payload)
        }
        return page(items, query)
    }

    private fun practice(query: Map<String, String>): JSONObject {
        val locale = query["locale"].orEmpty()
        val items = words.filter { word ->
            val tracks = word.getJSONArray("tracks")
            (0 until tracks.length()).any { tracks.getString(it) == query["track"] }
        }.map { word ->
            JSONObject()
                .put("word_id", word.getString("id"))
                .put("question", word.getString("korean"))
                .put("correct_answer", word.localized("meaning", locale))
                .put("example_ko", word.getString("example_ko"))
                .put("localized_example", word.localized("example", locale))
        }
        return page(items, query)
    }

    private fun page(items: List<JSONObject>, query: Map<String, String>): JSONObject {
        val offset = query["offset"]?.toIntOrNull() ?: 0
        val limit = query["limit"]?.toIntOrNull() ?: 100
        val page = items.drop(offset).take(limit)
        val next = offset + page.size
        return JSONObject().put("items", JSONArray(page)).put("next_offset", if (next < items.size) next else JSONObject.NULL)
    }

    private fun JSONObject.localized(name: String, language: String): String =
        getJSONObject(name).let { it.optString(language).ifBlank { it.getString("en") } }

    private fun randomToken(): String =
        ByteArray(24).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }

    private fun hash(salt: String, password: String): String =
        MessageDigest.getInstance("SHA-256").digest("$salt:$password".toByteArray()).joinToString("") { "%02x".format(it) }

    private companion object {
        const val API = "/wp-json/korean-app/v1"
        const val RELEASE = "stub-release"
    }
}

fun main(args: Array<String>) {
    val server = StubServer(port = args.firstOrNull()?.toInt() ?: 8080).start()
    println("Account API: ${server.apiBaseUrl}")
    println("WordDB and practice host: ${server.baseUrl}")
}
