/*
 * Loads a Korean word catalog over HTTP and turns it into learning sets, each word list and a
 * matching question list keyed by set id. The mobile release route is tried first: it fetches the
 * latest valid release, pulls its example, quiz and word items page by page, then splits the words
 * into a general course, TOPIK level chunks and situation packs. If that yields no words, the
 * practice-session route is used instead, one pack per practice track plus a combined general
 * pack. Every request goes through getJson, whose URL building can map release routes onto static
 * JSON files of a mirror.
 */
package com.bs3001.korean

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds only the two base URLs, so each fetchCatalog call starts from nothing and shares no state
 * with earlier calls.
 */
class WordDbLearningClient(
    private val mobileApiBaseUrl: String,
    private val practiceApiBaseUrl: String,
) {
    /**
     * Returns the mobile catalog when it parsed and holds at least one word. Otherwise it falls
     * back to the practice route, whose own failures propagate to the caller. With no practice
     * host it rethrows the mobile failure, or throws IllegalStateException when the mobile call
     * succeeded but was empty.
     */
    fun fetchCatalog(language: String): CatalogPayload {
        val mobileResult = runCatching { fetchMobileReleaseCatalog(language) }
        val usableMobileCatalog = mobileResult.getOrNull()?.takeIf {
            it.wordsBySet.values.sumOf { words -> words.size } > 0
        }
        if (usableMobileCatalog != null) return usableMobileCatalog
        if (practiceApiBaseUrl.isBlank()) {
            throw mobileResult.exceptionOrNull() ?: IllegalStateException("No words returned from mobile release")
        }
        return fetchPracticeCatalog(language)
    }

    /**
     * The three item fetches share one release id, so they all read the same release that passed
     * validation.
     */
    private fun fetchMobileReleaseCatalog(language: String): CatalogPayload {
        val baseUrl = mobileApiBaseUrl.trim().trimEnd('/')
        require(baseUrl.isNotBlank()) { "Word catalog host is not configured" }
        val locale = releaseLocale(language)
        val release = getJson(baseUrl, "/api/v1/mobile/releases/latest?locale=${urlPart(locale)}")
        val releaseId = release.optString("release_id")
        require(releaseId.isNotBlank()) { "Mobile release id is missing" }
        // Any status other than exactly "valid", including a missing field, aborts the mobile
        // route and triggers the fallback in fetchCatalog.
        require(release.optString("validation_status") == "valid") { "Mobile release is not valid" }
        // Examples are fetched before words because fetchMobileWords needs the example map to fill
        // each word; quizzes are only joined later, per set.
        val examplesByWord = fetchMobileExamples(baseUrl, releaseId)
        val quizzesByWord = fetchMobileQuizzes(baseUrl, releaseId)
        val words = fetchMobileWords(baseUrl, releaseId, examplesByWord)
        return buildTopikChunkCatalog(words, quizzesByWord, "mobile word catalog")
    }

    private fun fetchMobileWords(
        baseUrl: String,
        releaseId: String,
        examplesByWord: Map<String, ExampleText>,
    ): List<MobileWord> {
        // Items without a payload, or with a blank id, Korean text or meaning, are dropped rather
        // than failing the whole catalog.
        return fetchPagedItems(baseUrl, "/api/v1/mobile/releases/${urlPart(releaseId)}/items", "word").mapNotNull { item ->
            val payload = item.optJSONObject("payload") ?: return@mapNotNull null
            // The payload word_id is preferred and the outer item_id is the fallback, so example
            // and quiz maps must key on the same id the payload gives.
            val id = payload.optString("word_id", item.optString("item_id"))
            val korean = payload.optString("korean")
            val meaning = payload.optString("meaning", payload.optString("short_meaning"))
            if (id.isBlank() || korean.isBlank() || meaning.isBlank()) return@mapNotNull null
            val example = examplesByWord[id]
            MobileWord(
                id = id,
                korean = korean,
                meaning = meaning,
                exampleKo = example?.ko.orEmpty(),
                exampleEn = example?.localized.orEmpty(),
                topikLevel = payload.optInt("topik_level", 1).coerceIn(1, 6),
                bsLevel = payload.optInt("bs_level", payload.optInt("topik_level", 1)),
                importance = payload.optInt("importance", 0),
                primaryTrack = payload.optString("primary_track"),
                tracks = payload.optStringList("tracks"),
                categories = payload.optStringList("categories"),
                industries = payload.optStringList("industries"),
                situations = payload.optStringList("situations"),
            )
        }
    }

    /**
     * Maps word id to its example texts. Payloads without word_id are skipped, and if several
     * examples share a word id, toMap keeps the last one read.
     */
    private fun fetchMobileExamples(baseUrl: String, releaseId: String): Map<String, ExampleText> {
        return fetchPagedItems(baseUrl, "/api/v1/mobile/releases/${urlPart(releaseId)}/items", "word_example")
            .mapNotNull { item ->
                val payload = item.optJSONObject("payload") ?: return@mapNotNull null
                val wordId = payload.optString("word_id")
                if (wordId.isBlank()) null else wordId to ExampleText(
                    ko = payload.optString("example_ko"),
                    localized = payload.optString("example_text"),
                )
            }.toMap()
    }

    /**
     * Links quizzes by related_word_id, keeping the last quiz per word as toMap does. A missing
     * quiz_type defaults to korean_to_english, the same type addCatalogSet uses for words with no
     * quiz.
     */
    private fun fetchMobileQuizzes(baseUrl: String, releaseId: String): Map<String, MobileQuiz> {
        return fetchPagedItems(baseUrl, "/api/v1/mobile/releases/${urlPart(releaseId)}/items", "quiz")
            .mapNotNull { item ->
                val payload = item.optJSONObject("payload") ?: return@mapNotNull null
                val wordId = payload.optString("related_word_id")
                if (wordId.isBlank()) null else wordId to MobileQuiz(
                    id = payload.optString("quiz_id", item.optString("item_id")),
                    type = payload.optString("quiz_type", "korean_to_english"),
                    prompt = payload.optString("question"),
                    answer = payload.optString("correct_answer"),
                )
            }.toMap()
    }

    /**
     * Reads pages of up to 1000 items, at most 80 of them, so no more than 80,000 items per type
     * are collected. It stops early on an empty page, or when next_offset is absent, null or not
     * past the current offset. For example, offset 0 with next_offset 1000 goes on, but
     * next_offset 0 stops.
     */
    private fun fetchPagedItems(baseUrl: String, path: String, type: String): List<JSONObject> {
        val items = mutableListOf<JSONObject>()
        val limit = 1000
        var offset = 0
        repeat(80) {
            val root = getJson(baseUrl, "$path?type=${urlPart(type)}&limit=$limit&offset=$offset")
            val page = root.optJSONArray("items") ?: JSONArray()
            if (page.length() == 0) return items
            for (index in 0 until page.length()) {
                items += page.getJSONObject(index)
            }
            // isNull is checked first so that a JSON null next_offset is treated like a missing
            // one and ends the loop.
            val nextOffset = if (root.isNull("next_offset")) -1 else root.optInt("next_offset", -1)
            if (nextOffset <= offset) return items
            offset = nextOffset
        }
        return items
    }

    /**
     * Builds sets in a fixed order: the general course, then TOPIK chunks from level 1 up, then
     * situation packs. The linked maps keep that insertion order. A word may sit in several sets
     * at once.
     */
    private fun buildTopikChunkCatalog(
        mobileWords: List<MobileWord>,
        quizzesByWord: Map<String, MobileQuiz>,
        sourceLabel: String,
    ): CatalogPayload {
        val sets = mutableListOf<LearningSet>()
        val wordsBySet = linkedMapOf<String, List<Word>>()
        val questionsBySet = linkedMapOf<String, List<Question>>()

        // Duplicate ids are removed before sorting, keeping the first occurrence, so no set holds
        // the same word twice.
        val sortedWords = mobileWords
            .distinctBy { it.id }
            .sortedWith(
                WordDbLearningClientBuildTopikChunkCatalogInlinedThenByClosure2(
                    WordDbLearningClientBuildTopikChunkCatalogInlinedThenByDescendingClosure(
                        WordDbLearningClientBuildTopikChunkCatalogInlinedThenByClosure(
                            WordDbLearningClientBuildTopikChunkCatalogInlinedCompareByClosure(),
                        ),
                    ),
                ),
            )
        // The general course takes the first 300 sorted words of levels 1 to 3. When no such word
        // exists it falls back to the first 300 words of any level.
        addCatalogSet(
            sets,
            wordsBySet,
            questionsBySet,
            set = LearningSet(
                id = "general-core",
                title = "General Course",
                description = "Default Korean path from high-use daily and TOPIK-ready words.",
                level = "topik-1",
            ),
            mobileWords = sortedWords
                .filter { it.topikLevel <= 3 }
                .ifEmpty { sortedWords }
                .take(300),
            quizzesByWord = quizzesByWord,
        )

        // Each level is cut into packs of 100. For example, 250 level-2 words give
        // topik-2-part-001 and topik-2-part-002 with 100 words each and topik-2-part-003 with 50,
        // titled "TOPIK 2 Words 01" to "03". Levels without words add no set.
        for (level in 1..6) {
            val levelWords = sortedWords.filter { it.topikLevel == level }
            levelWords.chunked(100).forEachIndexed { index, chunk ->
                val part = index + 1
                addCatalogSet(
                    sets,
                    wordsBySet,
                    questionsBySet,
                    set = LearningSet(
                        id = "topik-$level-part-${part.toString().padStart(3, '0')}",
                        title = "TOPIK $level Words ${part.toString().padStart(2, '0')}",
                        description = "Bitesize pack from the active BSKorean TOPIK $level catalog.",
                        level = "topik-$level",
                    ),
                    mobileWords = chunk,
                    quizzesByWord = quizzesByWord,
                )
            }
        }

        // Each pack takes up to 120 sorted words whose metadata tokens match it. A word can match
        // several packs, and a pack with no matches is skipped by addCatalogSet.
        situationPacks.forEach { pack ->
            addCatalogSet(
                sets,
                wordsBySet,
                questionsBySet,
                set = LearningSet(
                    id = "situation-${pack.id}",
                    title = pack.title,
                    description = pack.description,
                    level = "situation",
                ),
                mobileWords = sortedWords
                    .filter { pack.matches(it) }
                    .distinctBy { it.id }
                    .take(120),
                quizzesByWord = quizzesByWord,
            )
        }

        // Because addCatalogSet skips empty lists, a release with no usable words leaves sets
        // empty and fails here, which fetchCatalog turns into a fallback.
        require(sets.isNotEmpty()) { "No words returned from mobile release" }
        return CatalogPayload(
            sets = sets,
            wordsBySet = wordsBySet,
            questionsBySet = questionsBySet,
            sourceLabel = sourceLabel,
        )
    }

    /**
     * Appends the set and fills both maps under its id, but only when there are words, so sets and
     * map keys stay in step.
     */
    private fun addCatalogSet(
        sets: MutableList<LearningSet>,
        wordsBySet: MutableMap<String, List<Word>>,
        questionsBySet: MutableMap<String, List<Question>>,
        set: LearningSet,
        mobileWords: List<MobileWord>,
        quizzesByWord: Map<String, MobileQuiz>,
    ) {
        if (mobileWords.isEmpty()) return
        sets += set
        val words = mobileWords.map { word ->
            Word(
                id = word.id,
                korean = word.korean,
                meaning = word.meaning,
                exampleKo = word.exampleKo,
                exampleEn = word.exampleEn,
            )
        }
        wordsBySet[set.id] = words
        questionsBySet[set.id] = words.map { word ->
            val quiz = quizzesByWord[word.id]
            // Question ids combine set id and word id, so a word shared by several sets gets a
            // distinct question in each. Blank quiz prompts or answers fall back to the word's
            // Korean text and meaning.
            Question(
                id = "${set.id}-${word.id}",
                wordId = word.id,
                type = quiz?.type ?: "korean_to_english",
                prompt = quiz?.prompt?.takeIf { it.isNotBlank() } ?: word.korean,
                answer = quiz?.answer?.takeIf { it.isNotBlank() } ?: word.meaning,
            )
        }
    }

    /**
     * Builds one set per practice track that returned words, in practiceTracks order, then a
     * combined general pack.
     */
    private fun fetchPracticeCatalog(language: String): CatalogPayload {
        val baseUrl = practiceApiBaseUrl.trim().trimEnd('/')
        require(baseUrl.isNotBlank()) { "Practice host is not configured" }
        val locale = releaseLocale(language)
        val sets = mutableListOf<LearningSet>()
        val wordsBySet = linkedMapOf<String, List<Word>>()
        val questionsBySet = linkedMapOf<String, List<Question>>()

        practiceTracks.forEach { track ->
            val words = fetchPracticeWords(baseUrl, locale, track)
            if (words.isNotEmpty()) {
                val setId = "practice-${track.id}"
                sets += LearningSet(
                    id = setId,
                    title = "${track.title} Practice",
                    description = "Live practice pack from the BSKorean word catalog.",
                    level = track.level,
                )
                wordsBySet[setId] = words
                questionsBySet[setId] = words.map { word ->
                    Question(
                        id = "$setId-${word.id}",
                        wordId = word.id,
                        type = "korean_to_english",
                        prompt = word.korean,
                        answer = word.meaning,
                    )
                }
            }
        }

        // The general pack merges the daily, topik and workplace packs in that order. It keeps the
        // first copy of each word id and caps the result at 60 words; tracks that returned nothing
        // simply add no words.
        val generalWords = listOf("practice-daily", "practice-topik", "practice-workplace")
            .flatMap { wordsBySet[it].orEmpty() }
            .distinctBy { it.id }
            .take(60)
        if (generalWords.isNotEmpty()) {
            val setId = "practice-general"
            // The general pack is placed first in the set list, while the linked maps receive its
            // key last, so callers should take their order from sets.
            sets.add(
                0,
                LearningSet(
                    id = setId,
                    title = "General Course",
                    description = "Default live practice path from daily, TOPIK, and workplace words.",
                    level = "topik-1",
                ),
            )
            wordsBySet[setId] = generalWords
            questionsBySet[setId] = generalWords.map { word ->
                Question(
                    id = "$setId-${word.id}",
                    wordId = word.id,
                    type = "korean_to_english",
                    prompt = word.korean,
                    answer = word.meaning,
                )
            }
        }

        require(sets.isNotEmpty()) { "No public practice packs returned" }
        return CatalogPayload(sets, wordsBySet, questionsBySet, sourceLabel = "live word catalog")
    }

    /**
     * Asks for 4 pages of 30, so at most 120 entries are read per track. A page that fails or
     * lacks items is skipped, and the later pages are still requested.
     */
    private fun fetchPracticeWords(
        baseUrl: String,
        locale: String,
        track: PracticeTrack,
    ): List<Word> {
        val all = mutableListOf<Word>()
        repeat(practicePageCount) { pageIndex ->
            val offset = pageIndex * practicePageLimit
            val root = runCatching {
                getJson(
                    baseUrl,
                    "/api/practice/session?track=${urlPart(track.id)}&locale=${urlPart(locale)}&limit=$practicePageLimit&offset=$offset",
                )
            }.getOrNull() ?: return@repeat
            val items = root.optJSONArray("items") ?: return@repeat
            for (index in 0 until items.length()) {
                val item = items.getJSONObject(index)
                val id = item.optString("word_id")
                // In this route the question text serves as the Korean word and correct_answer as
                // its meaning.
                val korean = item.optString("question")
                val meaning = item.optString("correct_answer")
                if (id.isBlank() || korean.isBlank() || meaning.isBlank()) continue
                all += Word(
                    id = id,
                    korean = korean,
                    meaning = meaning,
                    exampleKo = item.optString("example_ko"),
                    exampleEn = item.optString("localized_example", item.optString("example_en")),
                )
            }
        }
        // Pages may overlap, so duplicates are removed, keeping the first entry per word id.
        return all.distinctBy { it.id }
    }

    /**
     * Performs one GET with a 5 second connect timeout and a 12 second read timeout. Any status
     * outside 2xx throws with the status and path, and so does a 204 or blank body. A body that is
     * not a JSON object makes the JSONObject constructor throw. The connection is closed in
     * finally on every path.
     */
    private fun getJson(baseUrl: String, path: String): JSONObject {
        val connection = (URL(buildUrl(baseUrl, path)).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 5_000
            readTimeout = 12_000
            setRequestProperty("Accept", "application/json")
        }
        try {
            val status = connection.responseCode
            // On error statuses the error stream is read, and it may be null; orEmpty turns that
            // into an empty string before the status check throws.
            val body = (if (status in 200..299) connection.inputStream else connection.errorStream)
                ?.let { BufferedReader(InputStreamReader(it)) }
                ?.use { it.readText() }
                .orEmpty()
            if (status !in 200..299) {
                throw IllegalStateException("HTTP $status from $path")
            }
            if (status == 204 || body.isBlank()) throw IllegalStateException("Empty JSON response from $path")
            return JSONObject(body)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * When the base already ends in /api/v1 and the path starts with /api/v1/, one copy is
     * dropped, so a base ending in /api/v1 plus /api/v1/mobile/releases/latest gives a single
     * /api/v1 segment.
     */
    private fun buildUrl(baseUrl: String, path: String): String {
        if (baseUrl.contains("/bskorean-worddb-mobile")) {
            return buildStaticMirrorUrl(baseUrl, path)
        }
        return if (baseUrl.endsWith("/api/v1") && path.startsWith("/api/v1/")) {
            baseUrl + path.removePrefix("/api/v1")
        } else {
            baseUrl + path
        }
    }

    /**
     * Maps the release API routes onto the static JSON file names of the mirror;
     * any other path is appended unchanged.
     */
    private fun buildStaticMirrorUrl(baseUrl: String, path: String): String {
        // The query string is split off so that only the route decides the mapping. Its values
        // stay URL-encoded because parseQuery does not decode them.
        val route = path.substringBefore("?")
        val query = parseQuery(path.substringAfter("?", ""))
        return when {
            route == "/api/v1/mobile/releases/latest" -> {
                // For example, locale ja maps to latest-ja.json, and an empty locale maps to
                // latest-.json.
                val locale = query["locale"].orEmpty()
                "$baseUrl/api/v1/mobile/releases/latest-$locale.json"
            }
            Regex("""^/api/v1/mobile/releases/([^/]+)/items$""").matchEntire(route) != null -> {
                val releaseId = Regex("""^/api/v1/mobile/releases/([^/]+)/items$""")
                    .matchEntire(route)!!
                    .groupValues[1]
                // limit is ignored here. A request with type quiz and offset 1000 maps to
                // items-quiz-1000.json, so paging follows whatever next_offset each file holds.
                val type = query["type"].orEmpty().ifBlank { "word" }
                val offset = query["offset"].orEmpty().ifBlank { "0" }
                "$baseUrl/api/v1/mobile/releases/$releaseId/items-$type-$offset.json"
            }
            else -> baseUrl + path
        }
    }

    /**
     * Splits on & and keeps the text after the first =. For example, a=b=c gives a to b=c. Parts
     * without = or with a blank key are dropped, and a repeated key keeps its last value.
     */
    private fun parseQuery(query: String): Map<String, String> {
        if (query.isBlank()) return emptyMap()
        return query.split("&").mapNotNull { part ->
            val key = part.substringBefore("=", "").takeIf { it.isNotBlank() } ?: return@mapNotNull null
            key to part.substringAfter("=", "")
        }.toMap()
    }

    /**
     * Only five locales are passed through, after lowercasing, so EN becomes en. Anything else,
     * such as ko, becomes an empty locale.
     */
    private fun releaseLocale(language: String): String {
        val normalized = language.lowercase(Locale.US)
        return when (normalized) {
            "en", "th", "vi", "id", "ja" -> normalized
            else -> ""
        }
    }

    /**
     * Uses form encoding, so a space becomes + rather than %20.
     */
    private fun urlPart(value: String): String = URLEncoder.encode(value, "UTF-8")

    private data class PracticeTrack(
        val id: String,
        val title: String,
        val level: String,
    )

    internal data class MobileWord(
        val id: String,
        val korean: String,
        val meaning: String,
        val exampleKo: String,
        val exampleEn: String,
        val topikLevel: Int,
        val bsLevel: Int,
        val importance: Int,
        val primaryTrack: String,
        val tracks: List<String>,
        val categories: List<String>,
        val industries: List<String>,
        val situations: List<String>,
    ) {
        // Built once per word from the primary track and the four tag lists. Tokens are lowercased
        // and trimmed, and blanks are removed. It is declared in the class body, so it is left out
        // of equals and copy parameters.
        val metadataTokens: List<String> = (
            listOf(primaryTrack) + tracks + categories + industries + situations
            ).map {
            it.lowercase(Locale.US).trim()
        }.filter { it.isNotBlank() }
    }

    private data class ExampleText(
        val ko: String,
        val localized: String,
    )

    private data class MobileQuiz(
        val id: String,
        val type: String,
        val prompt: String,
        val answer: String,
    )

    private data class SituationPack(
        val id: String,
        val title: String,
        val description: String,
        val matchers: Set<String>,
    ) {
        /**
         * A token matches when it contains any matcher as a substring. For example, the matcher
         * work also matches a homework token, so a word can fall into more packs than its exact
         * tags suggest.
         */
        fun matches(word: MobileWord): Boolean {
            return word.metadataTokens.any { token ->
                matchers.any { matcher ->
                    token == matcher || token.contains(matcher)
                }
            }
        }
    }

    private companion object {
        const val practicePageLimit = 30
        const val practicePageCount = 4

        val situationPacks = listOf(
            SituationPack(
                id = "travel",
                title = "Travel Korean",
                description = "Transport, directions, hotels, and travel problem-solving words.",
                matchers = setOf("travel", "tourism", "transportation", "public-transport", "directions", "hotel", "bus", "station"),
            ),
            SituationPack(
                id = "workplace",
                title = "Workplace Korean",
                description = "Work, schedules, teams, factories, construction, and safety words.",
                matchers = setOf("workplace", "work", "factory", "construction", "manufacturing", "safety", "quality-control"),
            ),
            SituationPack(
                id = "restaurant",
                title = "Restaurant Korean",
                description = "Ordering, cafes, restaurants, payment, and customer-service words.",
                matchers = setOf("restaurant", "cafe", "food", "ordering", "checkout", "payment", "customer-service"),
            ),
            SituationPack(
                id = "shopping",
                title = "Shopping Korean",
                description = "Stores, discounts, checkout, delivery, and everyday purchase words.",
                matchers = setOf("shopping", "store", "retail", "checkout", "delivery", "payment", "convenience-store"),
            ),
            SituationPack(
                id = "housing",
                title = "Housing Korean",
                description = "Apartment, housing, notices, repairs, and local living words.",
                matchers = setOf("housing", "apartment", "facility", "notice", "delivery", "local"),
            ),
            SituationPack(
                id = "hospital",
                title = "Hospital Korean",
                description = "Symptoms, pharmacy, hospital visits, insurance, and health words.",
                matchers = setOf("hospital", "health", "medical", "pharmacy", "symptom", "insurance", "clinic"),
            ),
            SituationPack(
                id = "school",
                title = "School Korean",
                description = "Classroom, study, campus, homework, and student-life words.",
                matchers = setOf("school", "classroom", "education", "study", "campus", "student"),
            ),
            SituationPack(
                id = "emergency",
                title = "Emergency Korean",
                description = "Warnings, danger, public service, urgent help, and safety words.",
                matchers = setOf("emergency", "warning", "danger", "public-warning", "public-service", "safety"),
            ),
        )

        val practiceTracks = listOf(
            PracticeTrack("daily", "Daily", "topik-1"),
            PracticeTrack("topik", "TOPIK", "topik-2"),
            PracticeTrack("workplace", "Workplace", "topik-3"),
            PracticeTrack("travel", "Travel", "topik-2"),
            PracticeTrack("construction", "Construction", "topik-3"),
            PracticeTrack("factory", "Factory", "topik-3"),
            PracticeTrack("service", "Service", "topik-2"),
            PracticeTrack("business", "Business", "topik-4"),
            PracticeTrack("safety", "Safety", "topik-2"),
            PracticeTrack("emergency", "Emergency", "topik-1"),
        )

        /**
         * Returns the named array's non-blank entries as strings, and an empty list when the field
         * is missing or not an array.
         */
        fun JSONObject.optStringList(name: String): List<String> {
            val array = optJSONArray(name) ?: return emptyList()
            return (0 until array.length()).mapNotNull { index ->
                array.optString(index).takeIf { it.isNotBlank() }
            }
        }
    }
}
