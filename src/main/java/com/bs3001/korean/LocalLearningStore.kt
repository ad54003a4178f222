/*
 * Keeps a word-study app's local data in one SQLite database: the member's settings and login
 * session, a catalog of learning sets with their words and questions, quiz history, a review queue
 * of missed words and a table of words answered correctly. Each public method opens the database
 * through the nested helper, reads or writes (multi-table writes inside one transaction) and maps
 * cursor rows to model objects with the private Cursor extensions. The settings and session tables
 * hold a single row pinned to id 1. The session's API token is kept in a separate secure token
 * store while the table column stays blank, and a plaintext token found in the row is moved over
 * on load. Quiz results feed both the review queue and the mastered-words table, and completing a
 * review reschedules its queue row on a 1, 3 or 7 day ladder.
 */
package com.bs3001.korean

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class LocalLearningStore(context: Context) {
    /**
     * Built from the application context so the helper holds no shorter-lived context;
     * SQLiteOpenHelper opens the file, creating or upgrading the schema, on the first
     * readableDatabase or writableDatabase access.
     */
    private val helper = LearningDbHelper(context.applicationContext)
    /**
     * Holds the session API token outside SQLite; saveMemberSession, loadMemberSession and both
     * clear methods keep it in step with the session row.
     */
    private val sessionTokenStore = SecureSessionTokenStore(context.applicationContext)

    @Synchronized
    fun saveMemberSettings(language: String, level: String) {
        // Stored as updated_at only; no method here reads that column back.
        val now = System.currentTimeMillis()
        helper.writableDatabase.use { db ->
            db.insertWithOnConflict(
                TABLE_MEMBER_SETTINGS,
                null,
                ContentValues().apply {
                    // Fixed id 1 plus CONFLICT_REPLACE makes every save overwrite the single
                    // settings row, and the table's CHECK (id = 1) rejects any other id.
                    put("id", 1)
                    put("language", language)
                    put("level", level)
                    put("updated_at", now)
                },
                SQLiteDatabase.CONFLICT_REPLACE,
            )
        }
    }

    @Synchronized
    fun loadMemberSettings(defaultLanguage: String, defaultLevel: String): MemberSettings {
        return helper.readableDatabase.use { db ->
            db.query(
                TABLE_MEMBER_SETTINGS,
                arrayOf("language", "level"),
                "id = 1",
                null,
                null,
                null,
                null,
            ).use { cursor ->
                if (cursor.moveToFirst()) {
                    // A stored row wins over the defaults entirely: both fields come from the
                    // database whatever defaults the caller passed.
                    MemberSettings(
                        language = cursor.text("language"),
                        level = cursor.text("level"),
                        saved = true,
                    )
                } else {
                    // No row yet (fresh database or after clearMemberData) returns the caller's
                    // defaults with saved = false, so callers can tell stored values from
                    // fallbacks.
                    MemberSettings(defaultLanguage, defaultLevel, saved = false)
                }
            }
        }
    }

    @Synchronized
    fun saveMemberSession(session: MemberSession) {
        // The token is kept only in the secure token store; the table column stays empty.
        sessionTokenStore.saveToken(if (session.mode == "online") session.apiToken else "")
        // Written after the token, again as the single id-1 row, so saving replaces any previous
        // session wholesale.
        helper.writableDatabase.use { db ->
            db.insertWithOnConflict(
                TABLE_MEMBER_SESSION,
                null,
                ContentValues().apply {
                    put("id", 1)
                    put("email", session.email)
                    put("display_name", session.displayName)
                    put("native_language", session.nativeLanguage)
                    put("level", session.level)
                    put("api_token", "")
                    // mode decides at save time whether a token is kept: only the value "online"
                    // stores session.apiToken, any other mode hands the token store an empty
                    // string.
                    put("mode", session.mode)
                    put("last_login_at", session.lastLoginAt)
                },
                SQLiteDatabase.CONFLICT_REPLACE,
            )
        }
    }

    @Synchronized
    fun loadMemberSession(): MemberSession? {
        return helper.readableDatabase.use { db ->
            db.query(
                TABLE_MEMBER_SESSION,
                null,
                "id = 1",
                null,
                null,
                null,
                null,
            ).use { cursor ->
                if (!cursor.moveToFirst()) return@use null
                // The row's api_token is blank for rows written by saveMemberSession and is
                // non-blank only when the column still holds a plaintext token.
                val storedSession = cursor.toMemberSession()
                val encryptedToken = sessionTokenStore.loadToken()
                // One-time move: a plaintext token in the row with nothing in the secure store is
                // copied into the store and the column blanked; the session returned here keeps
                // the token it was read with.
                if (storedSession.apiToken.isNotBlank() && encryptedToken.isBlank()) {
                    sessionTokenStore.saveToken(storedSession.apiToken)
                    scrubPlaintextSessionToken()
                    return@use storedSession
                }
                // Usual path: apiToken is replaced by the secure store's value, so when both the
                // column and the store hold a token, the store's wins.
                storedSession.copy(apiToken = encryptedToken)
            }
        }
    }

    @Synchronized
    fun clearMemberSession() {
        // Token cleared before the row is deleted; loadMemberSession then returns null because no
        // id-1 row remains.
        sessionTokenStore.clear()
        helper.writableDatabase.use { db ->
            db.delete(TABLE_MEMBER_SESSION, "id = 1", null)
        }
    }

    @Synchronized
    fun clearMemberData() {
        // Only member tables are emptied; learning sets, word cache and questions stay, so catalog
        // content survives this call.
        sessionTokenStore.clear()
        helper.writableDatabase.use { db ->
            db.beginTransaction()
            // All five deletes commit together or, if one throws, none do, since endTransaction
            // without setTransactionSuccessful rolls the transaction back.
            try {
                db.delete(TABLE_MEMBER_SESSION, "id = 1", null)
                db.delete(TABLE_MEMBER_SETTINGS, "id = 1", null)
                db.delete(TABLE_STUDY_RECORDS, null, null)
                db.delete(TABLE_REVIEW_QUEUE, null, null)
                db.delete(TABLE_MASTERED_WORDS, null, null)
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        }
    }

    /**
     * Called only from loadMemberSession's token move; it blanks api_token on the id-1 row and
     * leaves the other columns as they are.
     */
    private fun scrubPlaintextSessionToken() {
        helper.writableDatabase.use { db ->
            db.update(TABLE_MEMBER_SESSION, ContentValues().apply { put("api_token", "") }, "id = 1", null)
        }
    }

    @Synchronized
    fun seedCatalog(
        sets: List<LearningSet>,
        wordsBySet: Map<String, List<Word>>,
        questionsBySet: Map<String, List<Question>>,
    ) {
        helper.writableDatabase.use { db ->
            db.beginTransaction()
            // Full replace: all three catalog tables are emptied and rebuilt in one transaction,
            // so a failure part way leaves the previous catalog intact.
            try {
                db.delete(TABLE_QUESTIONS, null, null)
                db.delete(TABLE_WORD_CACHE, null, null)
                db.delete(TABLE_LEARNING_SETS, null, null)

                // sort_order is the position in sets, so loadLearningSets returns them in list
                // order; with sets [A, B], A gets 0 and B gets 1.
                sets.forEachIndexed { setIndex, set ->
                    db.insertWithOnConflict(
                        TABLE_LEARNING_SETS,
                        null,
                        ContentValues().apply {
                            put("id", set.id)
                            put("title", set.title)
                            put("description", set.description)
                            put("level", set.level)
                            put("sort_order", setIndex)
                        },
                        SQLiteDatabase.CONFLICT_REPLACE,
                    )

                    // Words and questions are looked up by set id, so map entries whose key
                    // matches no set in sets are never written, and a set with no entry gets none.
                    wordsBySet[set.id].orEmpty().forEachIndexed { wordIndex, word ->
                        db.insertWithOnConflict(
                            TABLE_WORD_CACHE,
                            null,
                            ContentValues().apply {
                                // Word rows are keyed by (set_id, word_id): one word id may appear
                                // in several sets, while an id repeated in one set's list keeps
                                // only the later entry and its later index.
                                put("set_id", set.id)
                                put("word_id", word.id)
                                put("korean", word.korean)
                                put("meaning", word.meaning)
                                put("example_ko", word.exampleKo)
                                put("example_en", word.exampleEn)
                                put("sort_order", wordIndex)
                            },
                            SQLiteDatabase.CONFLICT_REPLACE,
                        )
                    }

                    questionsBySet[set.id].orEmpty().forEachIndexed { questionIndex, question ->
                        db.insertWithOnConflict(
                            TABLE_QUESTIONS,
                            null,
                            ContentValues().apply {
                                // Question id is the table's only primary key, so a question id
                                // reused under another set replaces the earlier row and ends up
                                // under the later set.
                                put("id", question.id)
                                put("set_id", set.id)
                                put("word_id", question.wordId)
                                put("type", question.type)
                                put("prompt", question.prompt)
                                put("answer", question.answer)
                                put("sort_order", questionIndex)
                            },
                            SQLiteDatabase.CONFLICT_REPLACE,
                        )
                    }
                }

                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        }
    }

    @Synchronized
    fun upsertCatalogSet(
        learningSet: LearningSet,
        words: List<Word>,
        questions: List<Question>,
        sortOrder: Int,
    ) {
        helper.writableDatabase.use { db ->
            db.beginTransaction()
            // Replaces one set in place: its old words and questions are deleted first, so items
            // missing from the new lists disappear, while every other set's rows are untouched.
            try {
                db.delete(TABLE_QUESTIONS, "set_id = ?", arrayOf(learningSet.id))
                db.delete(TABLE_WORD_CACHE, "set_id = ?", arrayOf(learningSet.id))
                db.insertWithOnConflict(
                    TABLE_LEARNING_SETS,
                    null,
                    ContentValues().apply {
                        put("id", learningSet.id)
                        put("title", learningSet.title)
                        put("description", learningSet.description)
                        put("level", learningSet.level)
                        // sortOrder is stored as given; no other set is renumbered, so two sets
                        // with the same value have no defined order between them.
                        put("sort_order", sortOrder)
                    },
                    SQLiteDatabase.CONFLICT_REPLACE,
                )
                // Indices restart at 0 for this set's words and questions, matching how
                // seedCatalog numbers them.
                words.forEachIndexed { index, word ->
                    db.insertWithOnConflict(
                        TABLE_WORD_CACHE,
                        null,
                        ContentValues().apply {
                            put("set_id", learningSet.id)
                            put("word_id", word.id)
                            put("korean", word.korean)
                            put("meaning", word.meaning)
                            put("example_ko", word.exampleKo)
                            put("example_en", word.exampleEn)
                            put("sort_order", index)
                        },
                        SQLiteDatabase.CONFLICT_REPLACE,
                    )
                }
                questions.forEachIndexed { index, question ->
                    db.insertWithOnConflict(
                        TABLE_QUESTIONS,
                        null,
                        ContentValues().apply {
                            // A question id already used by another set is replaced here and moves
                            // to this set, because the delete above only covered this set's rows.
                            put("id", question.id)
                            put("set_id", learningSet.id)
                            put("word_id", question.wordId)
                            put("type", question.type)
                            put("prompt", question.prompt)
                            put("answer", question.answer)
                            put("sort_order", index)
                        },
                        SQLiteDatabase.CONFLICT_REPLACE,
                    )
                }
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        }
    }

    @Synchronized
    fun loadLearningSets(): List<LearningSet> {
        // Ordered by sort_order; an empty table gives an empty list.
        return helper.readableDatabase.use { db ->
            db.query(
                TABLE_LEARNING_SETS,
                null,
                null,
                null,
                null,
                null,
                "sort_order ASC",
            ).use { cursor -> cursor.toList { it.toLearningSet() } }
        }
    }

    @Synchronized
    fun loadWordsFor(setId: String): List<Word> {
        // An unknown set id gives an empty list rather than an error; the same holds for
        // loadQuestionsFor.
        return helper.readableDatabase.use { db ->
            db.query(
                TABLE_WORD_CACHE,
                null,
                "set_id = ?",
                arrayOf(setId),
                null,
                null,
                "sort_order ASC",
            ).use { cursor -> cursor.toList { it.toWord() } }
        }
    }

    @Synchronized
    fun loadQuestionsFor(setId: String): List<Question> {
        return helper.readableDatabase.use { db ->
            db.query(
                TABLE_QUESTIONS,
                null,
                "set_id = ?",
                arrayOf(setId),
                null,
                null,
                "sort_order ASC",
            ).use { cursor -> cursor.toList { it.toQuestion() } }
        }
    }

    @Synchronized
    fun catalogStats(): CatalogStats {
        // Three separate COUNT(*) queries on one open database, one per catalog table.
        return helper.readableDatabase.use { db ->
            CatalogStats(
                learningSetCount = db.tableCount(TABLE_LEARNING_SETS),
                wordCacheCount = db.tableCount(TABLE_WORD_CACHE),
                questionCount = db.tableCount(TABLE_QUESTIONS),
            )
        }
    }

    @Synchronized
    fun saveQuizResult(
        memberEmail: String,
        learningSet: LearningSet,
        studiedWords: List<Word>,
        correct: Int,
        total: Int,
        wrongWords: List<Word>,
    ): StudyRecord {
        // One clock reading serves as the record id suffix, created_at, the review times of missed
        // words and last_correct_at of mastered ones, so all rows from one quiz share a timestamp.
        val now = System.currentTimeMillis()
        // id is "sr-" plus the millisecond time, so two results saved in the same millisecond
        // share an id and CONFLICT_REPLACE keeps only the later; wrongCount counts distinct word
        // ids, so a word missed twice counts once, while correct and total are stored as passed.
        val record = StudyRecord(
            id = "sr-$now",
            memberEmail = memberEmail,
            setId = learningSet.id,
            setTitle = learningSet.title,
            correct = correct,
            total = total,
            wrongCount = wrongWords.distinctBy { it.id }.size,
            createdAt = now,
        )
        helper.writableDatabase.use { db ->
            db.beginTransaction()
            // Insert comes before trim, so the new record counts among the newest 30; review and
            // mastery updates follow, and all four steps share one transaction and roll back
            // together.
            try {
                db.insertStudyRecord(record)
                db.trimOldStudyRecords()
                db.upsertReviewItems(learningSet, wrongWords, now)
                // Mastered words are studied words whose id is not in wrongWords: studied [a, b,
                // c] with wrong [b] counts a and c correct. Nothing here removes a missed word
                // from mastered_words or a correct word from the review queue.
                db.upsertMasteredWords(
                    set = learningSet,
                    masteredWords = studiedWords.filterNot { word -> wrongWords.any { it.id == word.id } },
                    now = now,
                )
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        }
        // Returns the record built above, not a row read back from the database.
        return record
    }

    @Synchronized
    fun masteredWordCount(): Int {
        // Row count of mastered_words, one row per distinct word id answered correctly since the
        // table was last emptied.
        return helper.readableDatabase.use { db -> db.tableCount(TABLE_MASTERED_WORDS) }
    }

    @Synchronized
    fun loadMasteredWordIds(): Set<String> {
        // Word ids from all sets; returned as a Set so callers can test membership.
        return helper.readableDatabase.use { db ->
            db.query(
                TABLE_MASTERED_WORDS,
                arrayOf("word_id"),
                null,
                null,
                null,
                null,
                null,
            ).use { cursor ->
                buildSet {
                    while (cursor.moveToNext()) {
                        add(cursor.text("word_id"))
                    }
                }
            }
        }
    }

    @Synchronized
    fun loadStudyRecords(): List<StudyRecord> {
        // Newest first and capped at MAX_RECORDS (30), the same bound trimOldStudyRecords keeps
        // after each insert.
        return helper.readableDatabase.use { db ->
            db.query(
                TABLE_STUDY_RECORDS,
                null,
                null,
                null,
                null,
                null,
                "created_at DESC",
                MAX_RECORDS.toString(),
            ).use { cursor -> cursor.toList { it.toStudyRecord() } }
        }
    }

    @Synchronized
    fun loadReviewItems(): List<ReviewItem> {
        // The whole queue, due or not, most recently missed first.
        return helper.readableDatabase.use { db ->
            db.query(
                TABLE_REVIEW_QUEUE,
                null,
                null,
                null,
                null,
                null,
                "last_wrong_at DESC",
            ).use { cursor -> cursor.toList { it.toReviewItem() } }
        }
    }

    @Synchronized
    fun dueReviewItems(now: Long = System.currentTimeMillis()): List<ReviewItem> {
        // Due means next_review_at at or before now, most-missed first, then longest overdue. now
        // is bound as text and the column's INTEGER affinity makes SQLite compare it as a number.
        // New misses from saveQuizResult get next_review_at equal to their quiz time, so they are
        // due at once.
        return helper.readableDatabase.use { db ->
            db.query(
                TABLE_REVIEW_QUEUE,
                null,
                "next_review_at <= ?",
                arrayOf(now.toString()),
                null,
                null,
                "wrong_count DESC, next_review_at ASC",
            ).use { cursor -> cursor.toList { it.toReviewItem() } }
        }
    }

    @Synchronized
    fun mergeSyncedReviewItems(items: List<ReviewItem>, now: Long = System.currentTimeMillis()): Int {
        // Empty input returns 0 without opening the database.
        if (items.isEmpty()) return 0
        var merged = 0
        helper.writableDatabase.use { db ->
            db.beginTransaction()
            try {
                // Items are de-duplicated by wordId keeping the first occurrence, so the return
                // value counts distinct words, not input items.
                for (item in items.distinctBy { it.wordId }) {
                    // Local row for this word, or null when the word exists only in the synced
                    // list.
                    val existing = db.query(
                        TABLE_REVIEW_QUEUE,
                        arrayOf(
                            "korean",
                            "meaning",
                            "set_id",
                            "set_title",
                            "wrong_count",
                            "review_count",
                            "last_wrong_at",
                            "next_review_at",
                        ),
                        "word_id = ?",
                        arrayOf(item.wordId),
                        null,
                        null,
                        null,
                    ).use { cursor ->
                        if (cursor.moveToFirst()) {
                            ReviewItem(
                                wordId = item.wordId,
                                korean = cursor.text("korean"),
                                meaning = cursor.text("meaning"),
                                setId = cursor.text("set_id"),
                                setTitle = cursor.text("set_title"),
                                wrongCount = cursor.int("wrong_count"),
                                reviewCount = cursor.int("review_count"),
                                lastWrongAt = cursor.long("last_wrong_at"),
                                nextReviewAt = cursor.long("next_review_at"),
                            )
                        } else {
                            null
                        }
                    }

                    // Counts and last miss time take the larger of local and synced values; local
                    // wrong 2 with synced wrong 5 gives 5, and neither side can lower a count.
                    val mergedWrongCount = maxOf(existing?.wrongCount ?: 0, item.wrongCount)
                    val mergedReviewCount = maxOf(existing?.reviewCount ?: 0, item.reviewCount)
                    val mergedLastWrongAt = listOf(existing?.lastWrongAt ?: 0L, item.lastWrongAt).max()
                    // next_review_at keeps the earlier of two positive times, so a word due sooner
                    // on either side stays due sooner; a zero or negative side is ignored. Local 0
                    // with synced 5000 gives 5000; local 9000 with synced 5000 gives 5000.
                    val mergedNextReviewAt = when {
                        existing?.nextReviewAt == null || existing.nextReviewAt <= 0L -> item.nextReviewAt
                        item.nextReviewAt <= 0L -> existing.nextReviewAt
                        else -> minOf(existing.nextReviewAt, item.nextReviewAt)
                    }

                    db.insertWithOnConflict(
                        TABLE_REVIEW_QUEUE,
                        null,
                        ContentValues().apply {
                            put("word_id", item.wordId)
                            // Text fields take the synced value unless it is blank, then the local
                            // value, or an empty string when there is no local row.
                            put("korean", if (item.korean.isNotBlank()) item.korean else existing?.korean.orEmpty())
                            put("meaning", if (item.meaning.isNotBlank()) item.meaning else existing?.meaning.orEmpty())
                            put("set_id", if (item.setId.isNotBlank()) item.setId else existing?.setId.orEmpty())
                            put("set_title", if (item.setTitle.isNotBlank()) item.setTitle else existing?.setTitle.orEmpty())
                            put("wrong_count", mergedWrongCount)
                            put("review_count", mergedReviewCount)
                            // A merged time of 0 or less is stored as now, so such a row becomes
                            // due at once instead of holding a zero time.
                            put("last_wrong_at", mergedLastWrongAt.takeIf { it > 0L } ?: now)
                            put("next_review_at", mergedNextReviewAt.takeIf { it > 0L } ?: now)
                        },
                        SQLiteDatabase.CONFLICT_REPLACE,
                    )
                    // Each distinct item counts as merged, whether it added a row or replaced one.
                    merged += 1
                }
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        }
        return merged
    }

    @Synchronized
    fun completeReviewItem(wordId: String, remembered: Boolean, now: Long = System.currentTimeMillis()) {
        helper.writableDatabase.use { db ->
            val current = db.query(
                TABLE_REVIEW_QUEUE,
                arrayOf("review_count", "wrong_count", "last_wrong_at"),
                "word_id = ?",
                arrayOf(wordId),
                null,
                null,
                null,
            ).use { cursor ->
                if (cursor.moveToFirst()) {
                    Triple(
                        cursor.int("review_count"),
                        cursor.int("wrong_count"),
                        cursor.long("last_wrong_at"),
                    )
                } else {
                    // No queue row for wordId: the elvis return below exits with no write.
                    null
                }
            } ?: return

            // Remembered: review_count rises by one and the delay follows the new count;
            // forgotten: wrong_count rises, review_count stays and the word returns after one day.
            // Example: review_count 1 remembered gives 2 and a 3-day delay; review_count 1
            // forgotten stays 1 with a 1-day delay.
            val nextReviewCount = if (remembered) current.first + 1 else current.first
            val nextWrongCount = if (remembered) current.second else current.second + 1
            val delayMs = if (remembered) reviewDelayMs(nextReviewCount) else reviewDelayMs(0)
            db.update(
                TABLE_REVIEW_QUEUE,
                ContentValues().apply {
                    put("review_count", nextReviewCount)
                    put("wrong_count", nextWrongCount)
                    // last_wrong_at moves to now only on a miss, so loadReviewItems' ordering
                    // follows real misses, not reviews.
                    put("last_wrong_at", if (remembered) current.third else now)
                    // The row is never removed here; remembered words stay queued with a later
                    // next_review_at.
                    put("next_review_at", now + delayMs)
                },
                "word_id = ?",
                arrayOf(wordId),
            )
        }
    }

    /**
     * A record with an existing id replaces that row.
     */
    private fun SQLiteDatabase.insertStudyRecord(record: StudyRecord) {
        insertWithOnConflict(
            TABLE_STUDY_RECORDS,
            null,
            ContentValues().apply {
                put("id", record.id)
                put("member_email", record.memberEmail)
                put("set_id", record.setId)
                put("set_title", record.setTitle)
                put("correct", record.correct)
                put("total", record.total)
                put("wrong_count", record.wrongCount)
                put("created_at", record.createdAt)
            },
            SQLiteDatabase.CONFLICT_REPLACE,
        )
    }

    /**
     * LIMIT -1 OFFSET 30 selects every row after the 30 newest: with 32 records the two oldest ids
     * come back and are deleted one at a time. Rows with equal created_at may fall on either side
     * of the cut.
     */
    private fun SQLiteDatabase.trimOldStudyRecords() {
        rawQuery(
            "SELECT id FROM $TABLE_STUDY_RECORDS ORDER BY created_at DESC LIMIT -1 OFFSET $MAX_RECORDS",
            null,
        ).use { cursor ->
            while (cursor.moveToNext()) {
                delete(TABLE_STUDY_RECORDS, "id = ?", arrayOf(cursor.text("id")))
            }
        }
    }

    private fun SQLiteDatabase.upsertReviewItems(
        set: LearningSet,
        wrongWords: List<Word>,
        now: Long,
    ) {
        // Each distinct missed word gets wrong_count one above its stored value (1 for a new
        // word), keeps its review_count and has both times set to now, so it is due at once.
        // Korean, meaning and set fields are overwritten with this quiz's set, even for a word
        // first missed in another set.
        wrongWords.distinctBy { it.id }.forEach { word ->
            val counts = query(
                TABLE_REVIEW_QUEUE,
                arrayOf("wrong_count", "review_count"),
                "word_id = ?",
                arrayOf(word.id),
                null,
                null,
                null,
            ).use { cursor ->
                Pair(
                    if (cursor.moveToFirst()) cursor.int("wrong_count") + 1 else 1,
                    if (cursor.moveToFirst()) cursor.int("review_count") else 0,
                )
            }

            insertWithOnConflict(
                TABLE_REVIEW_QUEUE,
                null,
                ContentValues().apply {
                    put("word_id", word.id)
                    put("korean", word.korean)
                    put("meaning", word.meaning)
                    put("set_id", set.id)
                    put("set_title", set.title)
                    put("wrong_count", counts.first)
                    put("review_count", counts.second)
                    put("last_wrong_at", now)
                    put("next_review_at", now)
                },
                SQLiteDatabase.CONFLICT_REPLACE,
            )
        }
    }

    private fun SQLiteDatabase.upsertMasteredWords(
        set: LearningSet,
        masteredWords: List<Word>,
        now: Long,
    ) {
        // correct_count counts quizzes where the word was answered without a miss: 1 on first
        // entry, then previous plus one; the set fields follow the latest quiz.
        masteredWords.distinctBy { it.id }.forEach { word ->
            val previousCorrectCount = query(
                TABLE_MASTERED_WORDS,
                arrayOf("correct_count"),
                "word_id = ?",
                arrayOf(word.id),
                null,
                null,
                null,
            ).use { cursor ->
                if (cursor.moveToFirst()) cursor.int("correct_count") + 1 else 1
            }

            insertWithOnConflict(
                TABLE_MASTERED_WORDS,
                null,
                ContentValues().apply {
                    put("word_id", word.id)
                    put("korean", word.korean)
                    put("meaning", word.meaning)
                    put("set_id", set.id)
                    put("set_title", set.title)
                    put("correct_count", previousCorrectCount)
                    put("last_correct_at", now)
                },
                SQLiteDatabase.CONFLICT_REPLACE,
            )
        }
    }

    /**
     * Counts 0 and 1 give 1 day (86,400,000 ms), 2 gives 3 days (259,200,000 ms), and 3 or more
     * give 7 days (604,800,000 ms); negative counts also fall to the else branch and get 7 days.
     */
    private fun reviewDelayMs(reviewCount: Int): Long {
        val days = when (reviewCount) {
            0, 1 -> 1L
            2 -> 3L
            else -> 7L
        }
        return days * 24L * 60L * 60L * 1000L
    }

    /**
     * Starts from before the first row with moveToNext, so it expects a cursor fresh from query;
     * an empty cursor gives an empty list.
     */
    private fun <T> Cursor.toList(map: (Cursor) -> T): List<T> {
        val values = mutableListOf<T>()
        while (moveToNext()) {
            values.add(map(this))
        }
        return values
    }

    private fun Cursor.toLearningSet(): LearningSet {
        return LearningSet(
            id = text("id"),
            title = text("title"),
            description = text("description"),
            level = text("level"),
        )
    }

    /**
     * Word id comes from word_id; set_id and sort_order are not carried into Word.
     */
    private fun Cursor.toWord(): Word {
        return Word(
            id = text("word_id"),
            korean = text("korean"),
            meaning = text("meaning"),
            exampleKo = text("example_ko"),
            exampleEn = text("example_en"),
        )
    }

    private fun Cursor.toQuestion(): Question {
        return Question(
            id = text("id"),
            wordId = text("word_id"),
            type = text("type"),
            prompt = text("prompt"),
            answer = text("answer"),
        )
    }

    /**
     * api_token here is the raw column value; loadMemberSession decides whether to keep it or swap
     * in the secure store's token.
     */
    private fun Cursor.toMemberSession(): MemberSession {
        return MemberSession(
            email = text("email"),
            displayName = text("display_name"),
            nativeLanguage = text("native_language"),
            level = text("level"),
            apiToken = text("api_token"),
            mode = text("mode"),
            lastLoginAt = long("last_login_at"),
        )
    }

    private fun Cursor.toStudyRecord(): StudyRecord {
        return StudyRecord(
            id = text("id"),
            memberEmail = text("member_email"),
            setId = text("set_id"),
            setTitle = text("set_title"),
            correct = int("correct"),
            total = int("total"),
            wrongCount = int("wrong_count"),
            createdAt = long("created_at"),
        )
    }

    private fun Cursor.toReviewItem(): ReviewItem {
        return ReviewItem(
            wordId = text("word_id"),
            korean = text("korean"),
            meaning = text("meaning"),
            setId = text("set_id"),
            setTitle = text("set_title"),
            wrongCount = int("wrong_count"),
            reviewCount = int("review_count"),
            lastWrongAt = long("last_wrong_at"),
            nextReviewAt = long("next_review_at"),
        )
    }

    /**
     * Columns are found by name and getColumnIndexOrThrow throws IllegalArgumentException when the
     * cursor lacks one, such as a projection that left it out; int and long below work the same
     * way.
     */
    private fun Cursor.text(column: String): String {
        return getString(getColumnIndexOrThrow(column))
    }

    private fun Cursor.int(column: String): Int {
        return getInt(getColumnIndexOrThrow(column))
    }

    private fun Cursor.long(column: String): Long {
        return getLong(getColumnIndexOrThrow(column))
    }

    /**
     * The alias count lets cursor.int find the column by name; table is spliced into the SQL, and
     * every caller here passes one of the table constants.
     */
    private fun SQLiteDatabase.tableCount(table: String): Int {
        return rawQuery("SELECT COUNT(*) AS count FROM $table", null).use { cursor ->
            if (cursor.moveToFirst()) cursor.int("count") else 0
        }
    }

    /**
     * Schema is at DB_VERSION (4): a new file runs onCreate, an older file runs onUpgrade, which
     * adds only tables its version lacks.
     */
    private class LearningDbHelper(context: Context) : SQLiteOpenHelper(
        context,
        DB_NAME,
        null,
        DB_VERSION,
    ) {
        override fun onCreate(db: SQLiteDatabase) {
            createMemberTables(db)
            createSessionTable(db)
            createCatalogTables(db)
            createMasteryTable(db)
        }

        /**
         * Steps are cumulative: a version-1 file gets catalog, session and mastery tables, a
         * version-3 file only the mastery table. These create calls use IF NOT EXISTS, so
         * re-running one is harmless; member tables are created only in onCreate, so onUpgrade
         * relies on them being present.
         */
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            if (oldVersion < 2) {
                createCatalogTables(db)
            }
            if (oldVersion < 3) {
                createSessionTable(db)
            }
            if (oldVersion < 4) {
                createMasteryTable(db)
            }
        }

        /**
         * Plain CREATE TABLE without IF NOT EXISTS, so it must run only on an empty database, as
         * it does from onCreate.
         */
        private fun createMemberTables(db: SQLiteDatabase) {
            db.execSQL(
                """
                CREATE TABLE $TABLE_MEMBER_SETTINGS (
                    id INTEGER PRIMARY KEY CHECK (id = 1),
                    language TEXT NOT NULL,
                    level TEXT NOT NULL,
                    updated_at INTEGER NOT NULL
                )
                """.trimIndent(),
            )
            db.execSQL(
                """
                CREATE TABLE $TABLE_STUDY_RECORDS (
                    id TEXT PRIMARY KEY,
                    member_email TEXT NOT NULL,
                    set_id TEXT NOT NULL,
                    set_title TEXT NOT NULL,
                    correct INTEGER NOT NULL,
                    total INTEGER NOT NULL,
                    wrong_count INTEGER NOT NULL,
                    created_at INTEGER NOT NULL
                )
                """.trimIndent(),
            )
            db.execSQL(
                """
                CREATE TABLE $TABLE_REVIEW_QUEUE (
                    word_id TEXT PRIMARY KEY,
                    korean TEXT NOT NULL,
                    meaning TEXT NOT NULL,
                    set_id TEXT NOT NULL,
                    set_title TEXT NOT NULL,
                    wrong_count INTEGER NOT NULL,
                    review_count INTEGER NOT NULL,
                    last_wrong_at INTEGER NOT NULL,
                    next_review_at INTEGER NOT NULL
                )
                """.trimIndent(),
            )
            db.execSQL("CREATE INDEX idx_study_records_created_at ON $TABLE_STUDY_RECORDS(created_at)")
            // The (next_review_at, wrong_count) index serves dueReviewItems' range filter on
            // next_review_at.
            db.execSQL("CREATE INDEX idx_review_queue_due ON $TABLE_REVIEW_QUEUE(next_review_at, wrong_count)")
        }

        private fun createMasteryTable(db: SQLiteDatabase) {
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS $TABLE_MASTERED_WORDS (
                    word_id TEXT PRIMARY KEY,
                    korean TEXT NOT NULL,
                    meaning TEXT NOT NULL,
                    set_id TEXT NOT NULL,
                    set_title TEXT NOT NULL,
                    correct_count INTEGER NOT NULL,
                    last_correct_at INTEGER NOT NULL
                )
                """.trimIndent(),
            )
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_mastered_words_last_correct ON $TABLE_MASTERED_WORDS(last_correct_at)")
        }

        /**
         * CHECK (id = 1) limits the session table to the single row that every method here
         * addresses.
         */
        private fun createSessionTable(db: SQLiteDatabase) {
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS $TABLE_MEMBER_SESSION (
                    id INTEGER PRIMARY KEY CHECK (id = 1),
                    email TEXT NOT NULL,
                    display_name TEXT NOT NULL,
                    native_language TEXT NOT NULL,
                    level TEXT NOT NULL,
                    api_token TEXT NOT NULL,
                    mode TEXT NOT NULL,
                    last_login_at INTEGER NOT NULL
                )
                """.trimIndent(),
            )
        }

        private fun createCatalogTables(db: SQLiteDatabase) {
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS $TABLE_LEARNING_SETS (
                    id TEXT PRIMARY KEY,
                    title TEXT NOT NULL,
                    description TEXT NOT NULL,
                    level TEXT NOT NULL,
                    sort_order INTEGER NOT NULL
                )
                """.trimIndent(),
            )
            // The composite key (set_id, word_id) lets one word id appear in several sets.
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS $TABLE_WORD_CACHE (
                    set_id TEXT NOT NULL,
                    word_id TEXT NOT NULL,
                    korean TEXT NOT NULL,
                    meaning TEXT NOT NULL,
                    example_ko TEXT NOT NULL,
                    example_en TEXT NOT NULL,
                    sort_order INTEGER NOT NULL,
                    PRIMARY KEY (set_id, word_id)
                )
                """.trimIndent(),
            )
            // id alone is the key, so question ids must be distinct across all sets, not just
            // within one.
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS $TABLE_QUESTIONS (
                    id TEXT PRIMARY KEY,
                    set_id TEXT NOT NULL,
                    word_id TEXT NOT NULL,
                    type TEXT NOT NULL,
                    prompt TEXT NOT NULL,
                    answer TEXT NOT NULL,
                    sort_order INTEGER NOT NULL
                )
                """.trimIndent(),
            )
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_word_cache_set ON $TABLE_WORD_CACHE(set_id, sort_order)")
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_questions_set ON $TABLE_QUESTIONS(set_id, sort_order)")
        }
    }

    private companion object {
        const val DB_NAME = "bskorean_learning.db"
        const val DB_VERSION = 4
        /**
         * Shared cap for trimOldStudyRecords and loadStudyRecords.
         */
        const val MAX_RECORDS = 30
        const val TABLE_MEMBER_SETTINGS = "member_settings"
        const val TABLE_MEMBER_SESSION = "member_session"
        const val TABLE_STUDY_RECORDS = "study_records"
        const val TABLE_REVIEW_QUEUE = "review_queue"
        const val TABLE_MASTERED_WORDS = "mastered_words"
        const val TABLE_LEARNING_SETS = "learning_sets"
        const val TABLE_WORD_CACHE = "word_cache"
        const val TABLE_QUESTIONS = "questions"

        /**
         * 24-hour year-month-day hours:minutes in the device's default time zone; Locale.US keeps
         * digits and separators fixed whatever the user's locale.
         */
        val DATE_FORMAT = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
    }

    /**
     * Turns epoch milliseconds such as createdAt into text through the shared DATE_FORMAT.
     */
    fun formatDate(timeMs: Long): String = DATE_FORMAT.format(Date(timeMs))
}
