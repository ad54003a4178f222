/*
 * Runs the whole Korean vocabulary app in one activity and builds every screen in code. Each
 * screen() call swaps in a new scrolling column, so views from the previous screen are dropped.
 * Word sets, questions, results, review items and the member session live in LocalLearningStore,
 * which LearningRepository fills on the first start. Network calls run through background(): the
 * work runs on an IO thread, and the result or error message comes back on the main thread. The
 * quiz fields are reset by startQuiz, and showQuestion, recordAnswer and finishQuiz then advance
 * them in that order.
 */
package com.bs3001.korean

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.AlertDialog
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.text.InputType
import android.view.View
import android.view.WindowInsets
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : Activity() {
    private val repository = LearningRepository()
    /**
     * The property is read when the activity object is built, so tests must set it before launch.
     * This is how they point the app at an in-process stub server.
     */
    private val apiClient = ApiLearningClient(System.getProperty("bskorean.apiBaseUrl", repository.apiBaseUrl))
    private val wordDbApiBaseUrl = System.getProperty("bskorean.wordDbApiBaseUrl", repository.wordDbApiBaseUrl)
    private val publicPracticeApiBaseUrl =
        System.getProperty("bskorean.publicPracticeApiBaseUrl", repository.publicPracticeApiBaseUrl)
    /**
     * SupervisorJob keeps one failed child from cancelling the rest. The Main dispatcher lets each
     * completion touch views directly. onDestroy cancels the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private lateinit var store: LocalLearningStore
    /**
     * Each screen() call replaces this view. show() therefore writes to whatever screen is
     * current, even when a slow background result arrives after the user has moved on.
     */
    private lateinit var noticeView: TextView
    /**
     * These defaults are passed to loadMemberSettings as fallbacks, so stored settings win.
     */
    private var language = "en"
    private var level = "beginner"
    private var session: MemberSession? = null
    /**
     * Kept in memory only. It reads "built-in sample" just after seeding and the payload's label
     * after a refresh.
     */
    private var catalogSource = "device copy"

    private var textToSpeech: TextToSpeech? = null
    /**
     * Stays false until the TextToSpeech init callback confirms that Korean is usable.
     */
    private var koreanVoiceReady = false
    /**
     * Points at the Listen button of the question on screen, so voice callbacks can enable or
     * disable it.
     */
    private var listenButton: Button? = null

    private lateinit var quizSet: LearningSet
    private lateinit var quizColumn: LinearLayout
    private var quizWords = listOf<Word>()
    /**
     * Holds one entry per word of the whole set, not just the session words, so wrong choices are
     * drawn from the full set.
     */
    private var quizQuestions = mapOf<String, Question>()
    private var answerButtons = listOf<Button>()
    private var quizIndex = 0
    private var quizCorrect = 0
    private val wrongWords = mutableListOf<Word>()
    private val wrongTypes = mutableListOf<String>()

    /**
     * Runs in this order: seed, load settings, load session, start the voice, ask permission,
     * schedule the reminder, draw home, then sync. The sync reports into the notice line that
     * showHome has just created.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets content draw under the system bars; the insets listener set in screen() adds the
        // padding back.
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        store = LocalLearningStore(this)
        // Seeds only an empty store, so a refreshed catalog survives later starts.
        if (store.loadLearningSets().isEmpty()) {
            val sets = repository.learningSets()
            // For each set id, loads its word list; questions are then built from each set's
            // words.
            val wordsBySet = sets.associate { it.id to repository.wordsFor(it.id) }
            store.seedCatalog(sets, wordsBySet, wordsBySet.mapValues { repository.questionsFor(it.value) })
            catalogSource = "built-in sample"
        }
        store.loadMemberSettings(language, level).let {
            language = it.language
            level = it.level
        }
        session = store.loadMemberSession()
        setupKoreanVoice()
        askNotificationPermission()
        scheduleStudyReminder()
        showHome()
        syncReviewQueue()
    }

    override fun onDestroy() {
        textToSpeech?.shutdown()
        scope.cancel()
        super.onDestroy()
    }

    /**
     * Public, because screen() hands this activity, the title and the three 32 values to
     * MainActivityWindowInsetsListener. Each side gets its base padding plus the system inset; for
     * example, 32 + a 24 px top bar gives 56. The insets are returned unconsumed.
     */
    fun applyWindowInsets(screen: String, horizontal: Int, top: Int, bottom: Int, view: View, insets: WindowInsets): WindowInsets {
        @Suppress("DEPRECATION")
        view.setPadding(
            horizontal + insets.systemWindowInsetLeft,
            top + insets.systemWindowInsetTop,
            horizontal + insets.systemWindowInsetRight,
            bottom + insets.systemWindowInsetBottom,
        )
        view.contentDescription = screen
        return insets
    }

    /**
     * Adds the title and then an empty notice TextView, which show() fills in. Every screen
     * therefore has its status line just below the title.
     */
    private fun screen(title: String): LinearLayout {
        val column = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val root = ScrollView(this).apply { addView(column) }
        root.setOnApplyWindowInsetsListener(MainActivityWindowInsetsListener(this, title, 32, 32, 32))
        setContentView(root)
        column.text(title, 22f)
        noticeView = column.text("")
        return column
    }

    private fun show(message: String) {
        noticeView.text = message
    }

    private fun LinearLayout.text(value: String, size: Float = 16f): TextView =
        TextView(context).apply {
            text = value
            textSize = size
        }.also { addView(it) }

    private fun LinearLayout.button(label: String, onClick: () -> Unit): Button =
        Button(context).apply {
            text = label
            // Keeps labels exactly as written; tests find buttons by the start of their text.
            isAllCaps = false
            setOnClickListener { onClick() }
        }.also { addView(it) }

    private fun LinearLayout.choice(options: List<String>, selected: String): Spinner =
        Spinner(context).apply {
            adapter = ArrayAdapter(context, android.R.layout.simple_spinner_item, options)
            // indexOf gives -1 for a value not in the list, so an unknown stored level such as
            // "topik-9" selects the first option, "beginner".
            setSelection(options.indexOf(selected).coerceAtLeast(0))
        }.also { addView(it) }

    /**
     * Exceptions thrown by the work become "<failure>: <message>" in the notice line, for example
     * "Log-in failed: HTTP 401 from /auth/login". done is called outside runCatching.
     */
    private fun <T> background(failure: String, work: suspend () -> T, done: (T) -> Unit) {
        scope.launch {
            runCatching { withContext(Dispatchers.IO) { work() } }
                .onSuccess(done)
                .onFailure { show("$failure: ${it.message}") }
        }
    }

    /**
     * Gives null for device-only use, a non-online mode or a blank token. Every network path
     * treats null as "stay local".
     */
    private fun onlineToken(): String? = session?.takeIf { it.mode == "online" && it.apiToken.isNotBlank() }?.apiToken

    /**
     * Rebuilds from the store each time, so the counts, the due total and the set buttons are
     * current.
     */
    private fun showHome() {
        val column = screen(getString(R.string.app_name))
        column.text(session?.let { "Signed in: ${it.displayName} <${it.email}> (${it.mode})" } ?: "Device-only mode")
        val languageChoice = column.choice(LANGUAGES, language)
        val levelChoice = column.choice(LEVELS, level)
        // The spinner choices are stored only when this button is pressed.
        column.button("Save settings") {
            language = languageChoice.selectedItem as String
            level = levelChoice.selectedItem as String
            store.saveMemberSettings(language, level)
            show("Settings saved: $language, $level")
        }
        val stats = store.catalogStats()
        column.text("${stats.learningSetCount} sets · ${stats.wordCacheCount} words · ${stats.questionCount} questions")
        column.text("Source: $catalogSource")
        column.button("Refresh catalog") { refreshCatalog() }
        column.button("Review (${store.dueReviewItems().size} due)") { showReview() }
        column.button("Progress") { showProgress() }
        column.button("About") { showAbout() }
        column.button("Account") { showAccount() }
        store.loadLearningSets().forEach { set ->
            column.button("${set.title} (${set.level})\n${set.description}") { startQuiz(set) }
        }
    }

    /**
     * The token is read once, before the work starts. A signed-in member gets the account catalog;
     * otherwise the public word clients are used.
     */
    private fun refreshCatalog() {
        val token = onlineToken()
        show("Refreshing catalog…")
        background("Catalog refresh failed", {
            val payload = if (token != null) {
                apiClient.fetchCatalog(language, token)
            } else {
                WordDbLearningClient(wordDbApiBaseUrl, publicPracticeApiBaseUrl).fetchCatalog(language)
            }
            // Seeding happens inside the IO work, so a fetch that throws leaves the stored catalog
            // untouched.
            store.seedCatalog(payload.sets, payload.wordsBySet, payload.questionsBySet)
            payload
        }) { payload ->
            catalogSource = payload.sourceLabel
            // showHome must come first: it replaces noticeView, and the message is then written
            // into the new home screen.
            showHome()
            show("Catalog updated: ${payload.sets.size} sets from ${payload.sourceLabel}")
        }
    }

    /**
     * Picks due review words from this set first, in the order given by the
     * MainActivitySelectSessionWordsInlinedThenByClosure comparator. The rest follow, unmastered
     * before mastered, because false sorts before true and the sort is stable. For example, with
     * 14 words and 3 due, the session holds those 3 and then 7 others, capped at SESSION_SIZE.
     */
    private fun selectSessionWords(words: List<Word>): List<Word> {
        val wordsById = words.associateBy { it.id }
        val dueWords = store.dueReviewItems()
            .filter { it.wordId in wordsById }
            .sortedWith(
                MainActivitySelectSessionWordsInlinedThenByClosure(
                    MainActivitySelectSessionWordsInlinedCompareByDescendingClosure(),
                ),
            )
            .mapNotNull { wordsById[it.wordId] }
        val mastered = store.loadMasteredWordIds()
        val otherWords = (words - dueWords.toSet()).sortedBy { it.id in mastered }
        return (dueWords + otherWords).take(SESSION_SIZE)
    }

    /**
     * Every word gets a question: the stored one, or one generated by the repository for that
     * single word. This lets getValue in showQuestion and finishQuiz rely on the key.
     */
    private fun startQuiz(set: LearningSet) {
        val words = store.loadWordsFor(set.id)
        val storedQuestions = store.loadQuestionsFor(set.id).associateBy { it.wordId }
        quizSet = set
        quizQuestions = words.associate { it.id to (storedQuestions[it.id] ?: repository.questionsFor(listOf(it)).first()) }
        quizWords = selectSessionWords(words)
        quizIndex = 0
        quizCorrect = 0
        wrongWords.clear()
        wrongTypes.clear()
        // An empty set never starts a quiz; the message goes to the current home screen.
        if (quizWords.isEmpty()) show("${set.title} has no words yet.") else showQuestion()
    }

    private fun showQuestion() {
        // Captured so the button callbacks keep this question's index even after quizIndex moves
        // on.
        val index = quizIndex
        val word = quizWords[index]
        val question = quizQuestions.getValue(word.id)
        quizColumn = screen("${quizSet.title} ${index + 1}/${quizWords.size}")
        quizColumn.text(question.prompt, 28f)
        listenButton = quizColumn.button("Listen") { speak(word) }.apply { isEnabled = koreanVoiceReady }
        if (!koreanVoiceReady) quizColumn.text("Korean voice is not available on this device.")
        // Uses distinct answers from the whole set, minus the right one. A set with fewer than
        // four distinct answers shows fewer choices.
        val otherAnswers = quizQuestions.values.map { it.answer }.distinct() - question.answer
        val choices = (otherAnswers.shuffled().take(3) + question.answer).shuffled()
        val unknown = MainActivityMeaningUnknownAction(this, index, word, question, "I don't know")
        answerButtons = choices.map { choice ->
            quizColumn.button(choice) {
                // Compares text, so if two words share a meaning, either button with that text
                // counts as right.
                val right = choice == question.answer
                recordAnswer(index, word, question, right, if (right) "Correct: $choice" else "Wrong: ${question.prompt} = ${question.answer}")
            }
        } + quizColumn.button("I don't know") { unknown() }
    }

    /**
     * Counts as wrong and shows the word with its example sentences.
     */
    fun showMeaningUnknown(index: Int, word: Word, question: Question, text: String) {
        recordAnswer(index, word, question, false, "$text: ${word.korean} = ${question.answer}\n${word.exampleKo}\n${word.exampleEn}")
    }

    /**
     * Disables the answer buttons so each question is scored once; Listen stays usable. A Next or
     * Finish button is added below. For example, with 10 words, index 9 gives Finish.
     */
    private fun recordAnswer(index: Int, word: Word, question: Question, right: Boolean, feedback: String) {
        answerButtons.forEach { it.isEnabled = false }
        if (right) {
            quizCorrect += 1
        } else {
            wrongWords += word
            wrongTypes += question.type
        }
        show(feedback)
        val last = index + 1 >= quizWords.size
        quizColumn.button(if (last) "Finish" else "Next") {
            quizIndex = index + 1
            if (last) finishQuiz() else showQuestion()
        }
    }

    private fun finishQuiz() {
        val set = quizSet
        val words = quizWords
        val wrong = wrongWords.toList()
        // Saves locally first, so an offline quiz still records. With no session, an empty email
        // is passed.
        val record = store.saveQuizResult(session?.email.orEmpty(), set, words, quizCorrect, words.size, wrong)
        val column = screen("Result: ${set.title}")
        column.text("Score: ${record.correct}/${record.total}", 20f)
        if (wrong.isNotEmpty()) column.text("Wrong words:\n" + wrong.joinToString("\n") { "${it.korean} — ${it.meaning}" })
        column.addView(wrongTypeSummaryPanel(wrongTypes))
        column.button("Home") { showHome() }
        // Device-only users stop here, after the local result is already on screen.
        val token = onlineToken() ?: return
        val questions = words.map { quizQuestions.getValue(it.id) }
        background("Result sync failed", {
            // The score is an integer percent: 7 of 10 gives 70, and 2 of 3 gives 66.
            apiClient.submitStudyResult(token, set, words, questions, wrong, record.correct * 100 / record.total)
        }) { show("Result synced: ${it.saved} saved, ${it.reviewQueued} queued for review") }
    }

    /**
     * Turns each type into a label, so "a_b" becomes "A b". Labels are counted and ordered by the
     * named comparator, one "Label: n wrong" line each. An empty list gives an empty panel.
     */
    private fun wrongTypeSummaryPanel(types: List<String>): LinearLayout {
        val panel = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val labels = types.map { type -> type.replace('_', ' ').replaceFirstChar { it.uppercase() } }
        MainActivityWrongTypeSummaryPanelInlinedGroupingByClosure(labels).eachCount().toList()
            .sortedWith(MainActivityWrongTypeSummaryPanelInlinedSortedByDescendingClosure())
            .forEach { (label, count) -> panel.text("$label: $count wrong") }
        return panel
    }

    private fun setupKoreanVoice() {
        textToSpeech = TextToSpeech(this) { status ->
            val voice = textToSpeech ?: return@TextToSpeech
            // setLanguage returns LANG_AVAILABLE or higher when Korean is supported and a negative
            // code when the language is missing or unsupported. Both that and a successful init
            // are required.
            koreanVoiceReady = status == TextToSpeech.SUCCESS && voice.setLanguage(Locale.KOREAN) >= TextToSpeech.LANG_AVAILABLE
            voice.setOnUtteranceProgressListener(MainActivitySpeechProgressListener(this))
            // The callback may come after a question is already shown, so it updates that button.
            listenButton?.isEnabled = koreanVoiceReady
        }
    }

    private fun speak(word: Word) {
        listenButton?.isEnabled = false
        // QUEUE_FLUSH cuts off any earlier word. The button stays disabled until handleSpeechDone.
        textToSpeech?.speak(word.korean, TextToSpeech.QUEUE_FLUSH, null, "word-${word.id}")
    }

    /**
     * Re-enables the button whichever utterance finished.
     */
    fun handleSpeechDone(utteranceId: String) {
        listenButton?.isEnabled = koreanVoiceReady
    }

    /**
     * Takes all due items in the order of the named comparator, keeping the first SESSION_SIZE.
     */
    private fun reviewItemsForIntensity(): List<ReviewItem> =
        store.dueReviewItems()
            .sortedWith(
                MainActivityReviewItemsForIntensityInlinedThenByClosure(
                    MainActivityReviewItemsForIntensityInlinedCompareByDescendingClosure(),
                ),
            )
            .take(SESSION_SIZE)

    private fun showReview() {
        val column = screen("Review")
        val items = reviewItemsForIntensity()
        if (items.isEmpty()) column.text("No words are due for review.")
        items.forEach { item ->
            column.text("${item.korean} — ${item.meaning} (${item.setTitle}, wrong ${item.wrongCount}×)")
            column.button("Remembered ${item.korean}") { completeReview(item, true) }
            column.button("Forgot ${item.korean}") { completeReview(item, false) }
        }
        column.button("Home") { showHome() }
    }

    /**
     * Redraws from the store, so the list shows the updated item state.
     */
    private fun completeReview(item: ReviewItem, remembered: Boolean) {
        store.completeReviewItem(item.wordId, remembered)
        showReview()
    }

    private fun showAccount() {
        val column = screen("Account")
        val current = session
        if (current != null) {
            column.text("Signed in as ${current.displayName} <${current.email}> (${current.mode})")
            column.button("Sign out") { signOut() }
            column.button("Delete account") { confirmDeleteAccount(current) }
        } else {
            val email = EditText(this).apply { hint = "Email"; inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS }
            val password = EditText(this).apply {
                hint = "Password"
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            }
            column.addView(email)
            column.addView(password)
            column.button("Sign up") {
                // The email is trimmed but the password is sent exactly as typed.
                background("Sign-up failed", { apiClient.signup(email.text.toString().trim(), password.text.toString(), language, level) }, ::signedIn)
            }
            column.button("Log in") {
                background("Log-in failed", { apiClient.login(email.text.toString().trim(), password.text.toString()) }, ::signedIn)
            }
            column.button("Sign in with Google") {
                background("Google sign-in failed", {
                    // Runs inside the background work, so the Google step and the account login
                    // share one failure message.
                    val google = GoogleAuth(this).signIn(getString(R.string.bskorean_google_web_client_id))
                    apiClient.loginWithGoogle(google.idToken, google.nonce, language, level)
                }, ::signedIn)
            }
        }
        column.button("Home") { showHome() }
    }

    /**
     * Saves the session to the store before keeping it in memory, so the next start restores it.
     * The review sync runs after home is drawn, so its message lands there.
     */
    private fun signedIn(payload: AuthPayload) {
        val member = payload.member
        val signedIn = MemberSession(
            email = member.email,
            displayName = member.displayName,
            nativeLanguage = member.nativeLanguage,
            level = member.level,
            apiToken = payload.token,
            mode = "online",
            lastLoginAt = System.currentTimeMillis(),
        )
        store.saveMemberSession(signedIn)
        session = signedIn
        showHome()
        syncReviewQueue()
    }

    private fun syncReviewQueue() {
        val token = onlineToken() ?: return
        // The merge result is shown as the number of words taken from the account.
        background("Review sync failed", { store.mergeSyncedReviewItems(apiClient.fetchReviewQueue(token)) }) {
            show("Review sync: $it words from your account")
        }
    }

    /**
     * A failure to clear the Google credential is ignored; the local session is still cleared.
     */
    private fun signOut() {
        scope.launch {
            runCatching { GoogleAuth(this@MainActivity).clearCredentialState() }
            store.clearMemberSession()
            session = null
            showHome()
        }
    }

    /**
     * Uses the token of the session on screen. Local data is wiped only after the server confirms;
     * a failed call keeps everything and shows the error.
     */
    private fun confirmDeleteAccount(current: MemberSession) {
        AlertDialog.Builder(this)
            .setTitle("Delete account?")
            .setMessage("This deletes ${current.email}, its study records and its review queue.")
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Delete") { _, _ ->
                background("Account deletion failed", { apiClient.deleteAccount(current.apiToken) }) { result ->
                    store.clearMemberData()
                    session = null
                    showHome()
                    show("Account deleted: ${result.studyRecordsDeleted} study records, ${result.reviewItemsDeleted} review items")
                }
            }
            .show()
    }

    private fun showProgress() {
        val column = screen("Progress")
        val records = store.loadStudyRecords()
        // Combines the settings, study records, review items and mastered count in the default
        // stats config.
        val estimate = LearnerStatsConfig.default.estimate(language, level, records, store.loadReviewItems(), store.masteredWordCount())
        column.text("Known words: ${estimate.knownWords}", 20f)
        column.text("Top ${estimate.topPercent}% of learners")
        column.text("Fully correct words: ${estimate.fullyCorrectWords}")
        column.text("Mastered words: ${estimate.masteredWordCount}")
        column.text("${estimate.languageGroupLabel} average: ${estimate.languageAverageKnownWords} words")
        column.text(estimate.basisText)
        column.text("Study history", 20f)
        records.forEach { column.text("${it.setTitle}: ${it.correct}/${it.total} · ${store.formatDate(it.createdAt)}") }
        column.button("Home") { showHome() }
    }

    private fun showAbout() {
        val column = screen("About")
        // The About text comes only from the repository; nothing is fetched.
        column.text("${repository.dataMode}\n${repository.wordSource}")
        repository.appDatabases().forEach { column.text("${it.title} (${it.id}): ${it.description}") }
        repository.apiEndpoints().forEach { column.text("${it.method} ${it.path} — ${it.description}") }
        column.text("Privacy policy: ${repository.privacyPolicyUrl}")
        column.text("Account deletion: ${repository.accountDeletionUrl}")
        column.button("Home") { showHome() }
    }

    private fun askNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so older systems
        // skip the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 3001)
        }
    }

    private fun scheduleStudyReminder() {
        // The same request code and intent are used on each launch, and FLAG_UPDATE_CURRENT reuses
        // the PendingIntent. AlarmManager replaces any alarm that has a matching intent, so one
        // daily alarm exists. Each start moves the first firing to a day later.
        val reminder = PendingIntent.getBroadcast(
            this,
            0,
            Intent(this, StudyReminderReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        getSystemService(AlarmManager::class.java)?.setInexactRepeating(
            AlarmManager.RTC_WAKEUP,
            System.currentTimeMillis() + AlarmManager.INTERVAL_DAY,
            AlarmManager.INTERVAL_DAY,
            reminder,
        )
    }

    private companion object {
        /**
         * Caps both quiz sessions and the review list.
         */
        const val SESSION_SIZE = 10
        val LANGUAGES = listOf("en", "vi", "id", "th", "ja")
        val LEVELS = listOf("beginner", "topik-1", "topik-2", "topik-3", "topik-4", "topik-5", "topik-6", "intermediate", "advanced")
    }
}
