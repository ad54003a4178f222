/*
 * Wraps a JSON HTTP backend for account sign-in, sign-up and deletion, the learning catalog, study
 * result upload and the review queue. Each public method builds a path and an optional JSON body
 * and hands them to getJson, postJson or deleteJson. Those open a fresh HttpURLConnection with
 * 5-second timeouts and an optional bearer header, then pass it to readJson, which throws on any
 * non-2xx status. Responses are read with opt* lookups, so missing fields become defaults and
 * entries without usable ids are dropped. The class holds only baseUrl, and every call blocks
 * until its requests finish.
 */
package com.bs3001.korean

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

class ApiLearningClient(
    private val baseUrl: String
) {
    /**
     * No email is known locally here, so the fallback is "" and the member email stays empty
     * unless the server returns one.
     */
    fun loginWithGoogle(idToken: String, nonce: String, language: String, level: String): AuthPayload {
        val payload = JSONObject()
            .put("id_token", idToken)
            .put("nonce", nonce)
            .put("native_language", language)
            .put("level", level)
        val root = postJson("/auth/google", payload)
        return authPayloadFrom(root, "")
    }

    /**
     * The display name is the text before the first "@"; if the email has no "@", substringBefore
     * returns the whole string.
     */
    fun signup(email: String, password: String, language: String, level: String): AuthPayload {
        val payload = JSONObject()
            .put("email", email)
            .put("password", password)
            .put("native_language", language)
            .put("level", level)
            .put("display_name", email.substringBefore("@"))
        val root = postJson("/auth/signup", payload)
        return authPayloadFrom(root, email)
    }

    /**
     * Only the credentials are sent; the entered email fills the member email when the response
     * omits it.
     */
    fun login(email: String, password: String): AuthPayload {
        val payload = JSONObject()
            .put("email", email)
            .put("password", password)
        val root = postJson("/auth/login", payload)
        return authPayloadFrom(root, email)
    }

    /**
     * A response missing "deleted" reads as false, and missing counts read as 0, so absent fields
     * cannot be told apart from a refusal.
     */
    fun deleteAccount(token: String): AccountDeleteResult {
        val root = deleteJson("/me", token)
        return AccountDeleteResult(
            deleted = root.optBoolean("deleted", false),
            studyRecordsDeleted = root.optInt("study_records_deleted", 0),
            reviewItemsDeleted = root.optInt("review_items_deleted", 0)
        )
    }

    private fun authPayloadFrom(root: JSONObject, fallbackEmail: String): AuthPayload {
        // A missing "member" object becomes an empty one, so every member field takes its fallback
        // and level becomes "beginner"; a missing token becomes "".
        val member = root.optJSONObject("member") ?: JSONObject()
        return AuthPayload(
            token = root.optString("token", ""),
            member = AuthMember(
                email = member.optString("email", fallbackEmail),
                displayName = member.optString("display_name", ""),
                nativeLanguage = member.optString("native_language", ""),
                level = member.optString("level", "beginner")
            )
        )
    }

    /**
     * Makes one request for the sets, then two per set in sequence, so 3 sets cost 7 requests; any
     * failure throws and no partial catalog is returned. linkedMapOf keeps the server's set order,
     * and a null token sends no Authorization header.
     */
    fun fetchCatalog(language: String, token: String? = null): CatalogPayload {
        val sets = fetchLearningSets(language, token)
        val wordsBySet = linkedMapOf<String, List<Word>>()
        val questionsBySet = linkedMapOf<String, List<Question>>()

        sets.forEach { set ->
            wordsBySet[set.id] = fetchWords(set.id, token)
            questionsBySet[set.id] = fetchQuestions(set.id, token)
        }

        return CatalogPayload(sets, wordsBySet, questionsBySet, "account catalog")
    }

    fun submitStudyResult(
        token: String,
        learningSet: LearningSet,
        words: List<Word>,
        questions: List<Question>,
        wrongWords: List<Word>,
        score: Int
    ): StudySyncResult {
        val wrongWordIds = wrongWords.map { it.id }.toSet()
        // associateBy keeps the last question for each wordId, so with duplicates only that
        // question's id is sent.
        val questionsByWordId = questions.associateBy { it.wordId }
        val records = JSONArray()

        // One record is sent per word in words, not per question, and each record carries the same
        // overall score; wrong words absent from words produce no record.
        words.forEach { word ->
            val question = questionsByWordId[word.id]
            records.put(
                JSONObject()
                    .put("word_id", word.id)
                    .put("set_id", learningSet.id)
                    .put("question_id", question?.id?.toLongOrNull() ?: 0L)
                    .put("is_correct", word.id !in wrongWordIds)
                    .put("score", score)
                    .put("answer_given", if (word.id in wrongWordIds) "wrong" else "correct")
            )
        }

        val payload = JSONObject().put("records", records)
        val root = postJson("/study-records/batch", payload, token)
        return StudySyncResult(
            saved = root.optInt("saved", 0),
            reviewQueued = root.optInt("review_queued", 0)
        )
    }

    fun fetchReviewQueue(token: String, limit: Int = 50): List<ReviewItem> {
        val root = getJson("/review-queue?limit=$limit", token)
        // The server may return the queue under either key
        val reviewItems = root.optJSONArray("review_queue") ?: root.optJSONArray("items") ?: return emptyList()
        // Taken once so every item missing a timestamp gets the same fallback time.
        val now = System.currentTimeMillis()

        return buildList {
            for (index in 0 until reviewItems.length()) {
                // Entries that are not objects, or that have a blank word_id, are skipped rather
                // than failing the whole queue.
                val item = reviewItems.optJSONObject(index) ?: continue
                val id = item.optString("word_id", "")
                if (id.isBlank()) continue
                add(
                    ReviewItem(
                        wordId = id,
                        korean = item.optString("korean", item.optString("word", "")),
                        meaning = item.optString("meaning", item.optString("meaning_en", "")),
                        setId = item.optString("set_id", item.optString("learning_set_id", "account-sync")),
                        setTitle = item.optString("set_title", item.optString("learning_set_title", "Account review")),
                        wrongCount = item.optInt("wrong_count", 1).coerceAtLeast(1),
                        reviewCount = item.optInt("review_count", 0).coerceAtLeast(0),
                        lastWrongAt = item.optFlexibleTime("last_wrong_at", now),
                        nextReviewAt = item.optFlexibleTime("next_review_at", now)
                    )
                )
            }
        }
    }

    private fun fetchLearningSets(language: String, token: String?): List<LearningSet> {
        // Encoded because the language goes into a query string; URLEncoder uses form encoding, so
        // a space becomes "+".
        val encodedLanguage = URLEncoder.encode(language, "UTF-8")
        val root = getJson("/learning-sets?language=$encodedLanguage", token)
        val learningSets = root.optJSONArray("learning_sets") ?: return emptyList()

        return buildList {
            for (index in 0 until learningSets.length()) {
                // getJSONObject throws on a non-object entry, which fails the whole fetch, unlike
                // the optJSONObject lookup in fetchReviewQueue.
                val item = learningSets.getJSONObject(index)
                add(
                    LearningSet(
                        id = item.optString("set_id", ""),
                        title = item.optString("title", "Untitled set"),
                        description = item.optString("description", ""),
                        level = item.optString("level", "beginner")
                    )
                )
            }
        }.filter { it.id.isNotBlank() }
    }

    private fun fetchWords(setId: String, token: String?): List<Word> {
        // Requests at most 100 words per set; a word needs both a non-blank id and non-blank
        // Korean text to be kept.
        val root = getJson("/learning-sets/${urlPart(setId)}/words?limit=100", token)
        val words = root.optJSONArray("words") ?: return emptyList()

        return buildList {
            for (index in 0 until words.length()) {
                val item = words.getJSONObject(index)
                add(
                    Word(
                        id = item.optString("word_id", ""),
                        korean = item.optString("korean", ""),
                        meaning = item.optString("meaning", item.optString("meaning_en", "")),
                        exampleKo = item.optString("example_ko", ""),
                        exampleEn = item.optString("example_en", "")
                    )
                )
            }
        }.filter { it.id.isNotBlank() && it.korean.isNotBlank() }
    }

    private fun fetchQuestions(setId: String, token: String?): List<Question> {
        val root = getJson("/questions?set_id=${urlPart(setId)}&limit=100", token)
        val questions = root.optJSONArray("questions") ?: return emptyList()

        return buildList {
            for (index in 0 until questions.length()) {
                val item = questions.getJSONObject(index)
                add(
                    Question(
                        id = item.optString("question_id", "$setId-$index"),
                        wordId = item.optString("word_id", ""),
                        type = item.optString("question_type", item.optString("type", "meaning_choice")),
                        prompt = item.optString("prompt", ""),
                        answer = item.optString("answer", "")
                    )
                )
            }
        }.filter { it.id.isNotBlank() && it.wordId.isNotBlank() }
    }

    private fun getJson(path: String, token: String?): JSONObject {
        val connection = (URL("${baseUrl.trimEnd('/')}$path").openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 5_000
            readTimeout = 5_000
            setRequestProperty("Accept", "application/json")
            // A null or blank token sends no header, which lets the catalog be fetched without an
            // account.
            if (!token.isNullOrBlank()) setRequestProperty("Authorization", "Bearer $token")
        }

        return readJson(connection, path)
    }

    private fun postJson(path: String, payload: JSONObject, token: String? = null): JSONObject {
        val connection = (URL("${baseUrl.trimEnd('/')}$path").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 5_000
            readTimeout = 5_000
            // Needed before outputStream can be opened in readJson to write the body.
            doOutput = true
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Content-Type", "application/json")
            if (!token.isNullOrBlank()) setRequestProperty("Authorization", "Bearer $token")
        }

        return readJson(connection, path, payload)
    }

    private fun deleteJson(path: String, token: String): JSONObject {
        val connection = (URL("${baseUrl.trimEnd('/')}$path").openConnection() as HttpURLConnection).apply {
            requestMethod = "DELETE"
            connectTimeout = 5_000
            readTimeout = 5_000
            setRequestProperty("Accept", "application/json")
            // Unlike the GET and POST helpers, the header is always set here, even when the token
            // is blank.
            setRequestProperty("Authorization", "Bearer $token")
        }

        return readJson(connection, path)
    }

    // Sends the payload if there is one, reads the JSON answer and always releases the connection
    private fun readJson(connection: HttpURLConnection, path: String, payload: JSONObject? = null): JSONObject {
        try {
            // The body must be written before responseCode is read, because reading the status
            // sends the request. Both the writer and the reader use the platform default charset.
            if (payload != null) OutputStreamWriter(connection.outputStream).use { it.write(payload.toString()) }
            val status = connection.responseCode
            // On a non-2xx status the error stream is read and drained first, but its text is not
            // included in the thrown message.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val body = BufferedReader(InputStreamReader(stream)).use { it.readText() }
            if (status !in 200..299) throw IllegalStateException("HTTP $status from $path")
            // Throws JSONException when the body is not a JSON object, for example an empty body.
            return JSONObject(body)
        } finally {
            connection.disconnect()
        }
    }

    private fun urlPart(value: String): String = URLEncoder.encode(value, "UTF-8")

    // Accepts numbers or numeric strings; values that look like epoch seconds are converted to millis
    private fun JSONObject.optFlexibleTime(name: String, fallback: Long): Long {
        val value = opt(name) ?: return fallback
        val numeric = when (value) {
            is Number -> value.toLong()
            is String -> value.toLongOrNull()
            else -> null
        } ?: return fallback
        // Values from 1 to 9_999_999_999 count as seconds: 1_000_000_000 becomes
        // 1_000_000_000_000, while larger values pass through as millis. Zero and negatives are
        // kept as they are, fractional numbers are truncated, and strings such as "12.5" fail
        // toLongOrNull and fall back.
        return if (numeric in 1..9_999_999_999) numeric * 1_000 else numeric
    }
}
