/*
 * Serves a fixed, in-memory Korean study catalog: seven themed word lists, a course list whose ids
 * select among them in wordsFor, and one derived question per word. The usual path is to take an
 * id from learningSets, pass it to wordsFor, and hand the resulting words to questionsFor. Nothing
 * is fetched or changed, so repeated calls give the same content. The remaining members return
 * configuration strings, storage-area descriptions and endpoint descriptions as plain data, and
 * nothing in this class reads them.
 */
package com.bs3001.korean

class LearningRepository {
    /**
     * Ids carry a theme prefix and are unique across all seven lists. questionsFor turns each id
     * into a question id, so a duplicate id here would produce duplicate question ids in the
     * combined course.
     */
    private val dailyWords = listOf(
        Word("sample-daily-001", "안녕하세요", "Hello", "안녕하세요. 저는 민수예요.", "Hello. I am Minsu."),
        Word("sample-daily-002", "감사합니다", "Thank you", "도와주셔서 감사합니다.", "Thank you for helping me."),
        Word("sample-daily-003", "물", "Water", "물 한 병 주세요.", "Please give me a bottle of water."),
        Word("sample-daily-004", "화장실", "Restroom", "화장실이 어디예요?", "Where is the restroom?"),
        Word("sample-daily-005", "병원", "Hospital", "병원에 가야 해요.", "I need to go to the hospital."),
        Word("sample-daily-006", "일", "Work", "오늘 일이 많아요.", "I have a lot of work today."),
    )

    /**
     * Each themed list is returned alone for its own set id and also appears inside the
     * "general-core" concatenation. Adding a word to any list therefore changes both results.
     */
    private val workplaceWords = listOf(
        Word("sample-work-001", "회의", "Meeting", "오후에 회의가 있어요.", "There is a meeting in the afternoon."),
        Word("sample-work-002", "동료", "Coworker", "제 동료가 도와줬어요.", "My coworker helped me."),
        Word("sample-work-003", "일정", "Schedule", "오늘 일정을 확인하세요.", "Please check today's schedule."),
        Word("sample-work-004", "안전", "Safety", "안전이 가장 중요해요.", "Safety is the most important thing."),
    )

    private val restaurantWords = listOf(
        Word("sample-restaurant-001", "메뉴", "Menu", "메뉴를 보여 주세요.", "Please show me the menu."),
        Word("sample-restaurant-002", "주문", "Order", "지금 주문할게요.", "I will order now."),
        Word("sample-restaurant-003", "계산", "Payment", "계산서 주세요.", "Please bring the bill."),
        Word("sample-restaurant-004", "포장", "Takeout", "이거 포장해 주세요.", "Please pack this to go."),
    )

    private val hospitalWords = listOf(
        Word("sample-hospital-001", "예약", "Appointment", "진료 예약을 하고 싶어요.", "I would like to make an appointment."),
        Word("sample-hospital-002", "두통", "Headache", "두통이 있어요.", "I have a headache."),
        Word("sample-hospital-003", "약국", "Pharmacy", "가까운 약국이 어디예요?", "Where is the nearest pharmacy?"),
        Word("sample-hospital-004", "보험", "Insurance", "보험을 사용할 수 있나요?", "Can I use insurance?"),
    )

    private val schoolWords = listOf(
        Word("sample-school-001", "수업", "Class", "오늘 수업은 몇 시예요?", "What time is class today?"),
        Word("sample-school-002", "숙제", "Homework", "숙제를 제출해야 해요.", "I need to submit homework."),
        Word("sample-school-003", "시험", "Exam", "다음 주에 시험이 있어요.", "There is an exam next week."),
        Word("sample-school-004", "도서관", "Library", "도서관에서 공부해요.", "I study at the library."),
    )

    private val travelWords = listOf(
        Word("sample-travel-001", "역", "Station", "서울역에 가고 싶어요.", "I want to go to Seoul Station."),
        Word("sample-travel-002", "표", "Ticket", "표 한 장 주세요.", "One ticket, please."),
        Word("sample-travel-003", "호텔", "Hotel", "호텔 체크인은 어디예요?", "Where is hotel check-in?"),
        Word("sample-travel-004", "길", "Road", "이 길이 맞나요?", "Is this the right road?"),
    )

    private val lifeWords = listOf(
        Word("sample-life-001", "마트", "Mart", "마트에 장 보러 가요.", "I am going grocery shopping at the mart."),
        Word("sample-life-002", "집", "Home", "집에 가는 길이에요.", "I am on the way home."),
        Word("sample-life-003", "빨래", "Laundry", "오늘 빨래를 해야 해요.", "I need to do laundry today."),
        Word("sample-life-004", "쓰레기", "Trash", "쓰레기는 어디에 버려요?", "Where do I throw away trash?"),
    )

    /**
     * These are read-only public values for callers outside this class; no method here builds a
     * request from them.
     */
    val apiBaseUrl: String = "https://korean-app.example/wp-json/korean-app/v1"
    val wordDbApiBaseUrl: String = "https://www.korean-worddb.example/korean-worddb-mobile"
    val publicPracticeApiBaseUrl: String = ""
    val privacyPolicyUrl: String = "https://korean-app.example/index.php?korean_app_page=privacy"
    val accountDeletionUrl: String = "https://korean-app.example/index.php?korean_app_page=account-deletion"
    /**
     * dataMode and wordSource are display labels, not keys that any branch in this class checks.
     */
    val dataMode: String = "Fresh word list with device copy"
    val wordSource: String = "Existing BSKorean word list"

    /**
     * A new list is built on each call. Each id here has to match a branch in wordsFor, because an
     * unmatched or misspelled id silently falls back to the daily words. "daily-20" has no branch
     * of its own and reaches the daily words through that fallback. The level strings are stored
     * as given and not parsed here.
     */
    fun learningSets(): List<LearningSet> = listOf(
        LearningSet("general-core", "General Course", "Default Korean study path for everyday learning.", "topik-1"),
        LearningSet("daily-20", "Daily Korean Starter", "Everyday first words for practical Korean study.", "beginner"),
        LearningSet("workplace-basic", "Workplace Korean", "Basic words for work, teams, schedules, and safety.", "beginner"),
        LearningSet("situation-restaurant", "Restaurant Korean", "Ordering, paying, and asking for help in restaurants and cafes.", "topik-1"),
        LearningSet("situation-hospital", "Hospital Korean", "Simple words for symptoms, appointments, and pharmacy visits.", "topik-1"),
        LearningSet("situation-school", "School Korean", "Classroom, homework, schedules, and campus life words.", "topik-1"),
        LearningSet("situation-travel", "Travel Korean", "Transport, directions, hotels, and travel problem-solving words.", "topik-1"),
        LearningSet("situation-life", "Korean Life", "Daily living words for shopping, housing, and local errands.", "topik-1"),
    )

    /**
     * Any id that matches no branch, including "daily-20" or an empty string, returns the six
     * daily words, so the result is never empty. "general-core" concatenates all seven lists in
     * declaration order, which gives 6 + 6×4 = 30 words.
     */
    fun wordsFor(setId: String): List<Word> = when (setId) {
        "workplace-basic" -> workplaceWords
        "situation-restaurant" -> restaurantWords
        "situation-hospital" -> hospitalWords
        "situation-school" -> schoolWords
        "situation-travel" -> travelWords
        "situation-life" -> lifeWords
        "general-core" -> dailyWords + workplaceWords + restaurantWords + hospitalWords + schoolWords + travelWords + lifeWords
        else -> dailyWords
    }

    /**
     * Builds one question per word, in input order, and an empty list gives an empty result. For
     * example, word "sample-work-001" becomes question "q-sample-work-001" of type
     * "meaning_choice", carrying 회의 and Meeting. No wrong-answer choices are produced here.
     */
    fun questionsFor(words: List<Word>): List<Question> = words.map { word ->
        Question("q-${word.id}", word.id, "meaning_choice", word.korean, word.meaning)
    }

    /**
     * Each entry pairs a storage-area id with a title and a summary of its contents. The list is
     * descriptive only and is not tied to any storage code in this class.
     */
    fun appDatabases(): List<AppDatabase> = listOf(
        AppDatabase("member_db", "Account", "Profile, language, level, and sync settings"),
        AppDatabase("learning_set_db", "Courses", "General, TOPIK, Situation, My words, and Weak paths"),
        AppDatabase("question_db", "Practice questions", "Meaning, example, listening, dictation, and review prompts"),
        AppDatabase("study_record_db", "Learning history", "Completed sessions, scores, streaks, and latest study date"),
        AppDatabase("review_queue_db", "Review queue", "Wrong words, weak words, next review time, and repeat count"),
    )

    /**
     * Each entry pairs an HTTP method and path with a description. Braces such as {set_id} mark
     * values a caller fills in. The list is returned as data, and no request is sent from here.
     */
    fun apiEndpoints(): List<ApiEndpoint> = listOf(
        ApiEndpoint("POST", "/auth/google", "Authenticate member with Google ID token"),
        ApiEndpoint("POST", "/auth/signup", "Legacy email account creation"),
        ApiEndpoint("POST", "/auth/login", "Legacy email authentication"),
        ApiEndpoint("GET", "/me", "Read member settings"),
        ApiEndpoint("DELETE", "/me", "Delete member account, study records, and review queue data"),
        ApiEndpoint("GET", "/api/v1/mobile/releases/latest", "Read current validated mobile word release"),
        ApiEndpoint("GET", "/api/v1/mobile/releases/{release_id}/items", "Read release words, examples, and questions"),
        ApiEndpoint("GET", "/api/practice/session", "Public practice fallback when the mobile release host is not reachable"),
        ApiEndpoint("GET", "/learning-sets", "Read learning set catalog"),
        ApiEndpoint("GET", "/learning-sets/{set_id}/words", "Read words from the existing word source"),
        ApiEndpoint("GET", "/questions?set_id={set_id}", "Read or generate questions"),
        ApiEndpoint("POST", "/study-records", "Save one study record"),
        ApiEndpoint("POST", "/study-records/batch", "Save a completed quiz result"),
        ApiEndpoint("GET", "/review-queue", "Read review queue"),
        ApiEndpoint("POST", "/review-queue/{review_id}/complete", "Complete one review item"),
    )
}
