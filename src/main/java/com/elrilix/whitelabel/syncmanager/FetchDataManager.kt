/*
 * Copies server data into the local SQLite store through StorIO, running one RxJava chain for each
 * model class. On first use, when the question table is empty, fetchData loads bundled category
 * and question JSON from assets and only then starts the remote fetches. Each fetch method checks
 * its config flag and needsFetch, marks its class as in progress, and reads the newest stored row.
 * It then hands that row to a step object, built with this manager, which calls back into
 * dbWritePage, dbWriteList, getPageNumber and onPageLoaded. Every chain ends in subscribeFetch,
 * which updates the shared progress and error sets that observers watch, and onLogout resets all
 * of that state.
 */
package com.elrilix.whitelabel.syncmanager

import android.content.Context
import android.content.SharedPreferences
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import com.elrilix.whitelabel.db.AnswerTable
import com.elrilix.whitelabel.db.CabinetTable
import com.elrilix.whitelabel.db.CategoryTable
import com.elrilix.whitelabel.db.EmployeeTable
import com.elrilix.whitelabel.db.FileTable
import com.elrilix.whitelabel.db.FormTable
import com.elrilix.whitelabel.db.ImageTable
import com.elrilix.whitelabel.db.InternalUserTable
import com.elrilix.whitelabel.db.IssueTable
import com.elrilix.whitelabel.db.LessonTable
import com.elrilix.whitelabel.db.ObjectMapping
import com.elrilix.whitelabel.db.ObservationTable
import com.elrilix.whitelabel.db.ProcedureTable
import com.elrilix.whitelabel.db.ProcessFlowTable
import com.elrilix.whitelabel.db.ProjectTable
import com.elrilix.whitelabel.db.QuestionTable
import com.elrilix.whitelabel.db.ReportFieldTable
import com.elrilix.whitelabel.db.ReportTable
import com.elrilix.whitelabel.db.ToolboxTalkTable
import com.elrilix.whitelabel.db.ToolboxTopicTable
import com.elrilix.whitelabel.extensions.getBlocking
import com.elrilix.whitelabel.extensions.getListBlocking
import com.elrilix.whitelabel.extensions.getOneAsObservable
import com.elrilix.whitelabel.extensions.observableFromBlock
import com.elrilix.whitelabel.extensions.putListAsObservable
import com.elrilix.whitelabel.extensions.putListBlocking
import com.elrilix.whitelabel.model.Answer
import com.elrilix.whitelabel.model.AnswerAssignedMe
import com.elrilix.whitelabel.model.Cabinet
import com.elrilix.whitelabel.model.CabinetFile
import com.elrilix.whitelabel.model.Category
import com.elrilix.whitelabel.model.Employee
import com.elrilix.whitelabel.model.Form
import com.elrilix.whitelabel.model.Image
import com.elrilix.whitelabel.model.InternalUser
import com.elrilix.whitelabel.model.Issue
import com.elrilix.whitelabel.model.Lesson
import com.elrilix.whitelabel.model.Observation
import com.elrilix.whitelabel.model.PagedList
import com.elrilix.whitelabel.model.Procedure
import com.elrilix.whitelabel.model.ProcessFlow
import com.elrilix.whitelabel.model.Project
import com.elrilix.whitelabel.model.Question
import com.elrilix.whitelabel.model.Report
import com.elrilix.whitelabel.model.ReportField
import com.elrilix.whitelabel.model.SafetyTopic
import com.elrilix.whitelabel.model.ToolboxTalk
import com.elrilix.whitelabel.model.ToolboxTopic
import com.elrilix.whitelabel.network.NetworkService
import com.elrilix.whitelabel.synchelper.SyncHelper
import com.elrilix.whitelabel.util.AccountManager
import com.elrilix.whitelabel.util.Config
import com.elrilix.whitelabel.util.Variable
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.pushtorefresh.storio.sqlite.StorIOSQLite
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.PrintWriter
import java.io.StringWriter
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import kotlin.reflect.KClass
import retrofit2.adapter.rxjava.HttpException
import rx.Observable
import rx.Scheduler
import rx.schedulers.Schedulers

/**
 * Takes its context, database, network service, preferences and config from the SyncManager once,
 * at construction, and keeps those references for its lifetime.
 */
class FetchDataManager(val syncManager: SyncManager) {
    val context: Context = syncManager.context
    val db: StorIOSQLite = syncManager.db
    val openHelper: SQLiteOpenHelper = syncManager.openHelper
    val service: NetworkService = syncManager.service
    val gson: Gson = syncManager.gson
    val sharedPrefs: SharedPreferences = syncManager.sharedPrefs
    val accountManager: AccountManager = syncManager.accountManager
    val config: Config = syncManager.config
    var syncHelper: SyncHelper = syncManager.syncHelper

    // sets hasStartedFetches when fetchData is called
    var hasStartedFetches: Boolean = false

    // true while the preload data is being read from assets
    private var isFetchingAssets: Boolean = false

    // helps prevent duplicate fetches
    val fetchesInProgress: Variable<Set<KClass<*>>> = Variable(emptySet())

    // errors while fetching
    val fetchesWithErrors: Variable<Set<KClass<*>>> = Variable(emptySet())

    // emits true while fetching questions and categories from assets
    val fetchesPending: Variable<Boolean> = Variable(false)

    // last loaded page number per fetched class
    var pagesMap: MutableMap<KClass<*>, Int>? = ConcurrentHashMap()

    /**
     * Every fetch chain subscribes on this pool of three threads, so the upstream work of at most
     * three chains starts at the same time and the rest wait in the executor's queue.
     */
    val fetchScheduler: Scheduler = Schedulers.from(Executors.newFixedThreadPool(3))

    companion object {
        const val LOG_TAG = "FetchManager"
    }

    /**
     * The early return on isFetchingAssets stops a second call made during the asset load from
     * starting the remote fetches a second time. Once that load finishes, its own callback starts
     * them.
     */
    fun fetchData() {
        if (!accountManager.hasUser || isFetchingAssets) {
            return
        }
        log("fetchData")
        hasStartedFetches = true

        // The asset path is taken only when the question table is empty. On every later call the
        // question table has rows, so the asset path is skipped.
        if (isInitialFetch()) {
            isFetchingAssets = true
            fetchesPending.value = true
            // The completion callback runs on the io thread. isFetchingAssets is cleared before
            // fetchRemote, and fetchesPending is set to false only after fetchRemote has started
            // the remote fetches. A failure while loading assets clears both, so the next
            // fetchData tries the assets again.
            fetchFromAssets().subscribeOn(Schedulers.io()).subscribe({
                isFetchingAssets = false
                fetchRemote(true)
                fetchesPending.value = false
            }, {
                isFetchingAssets = false
                fetchesPending.value = false
            })
        } else {
            // the normal way, fetching from remote
            fetchRemote(false)
        }
    }

    // true when no questions have been stored yet
    private fun isInitialFetch() =
            db.get().numberOfResults().withQuery(QuestionTable.ALL_QUERY).prepare().executeAsBlocking().let {
                // A null count is treated as not initial. For example, a count of 0 gives true and
                // loads the assets, while a count of 12 gives false.
                it != null && it == 0
            }


    /**
     * Starts every fetch in a fixed order, but each call only subscribes its own chain and returns
     * at once. The chains run independently, and config flags or needsFetch can skip any of them.
     * The initial flag reaches only fetchQuestions.
     */
    private fun fetchRemote(initial: Boolean) {
        log("fetchRemote")
        // pagesMap may have been set to null
        if (pagesMap == null) {
            pagesMap = ConcurrentHashMap()
        }
        // Clearing the map makes every class request page 1 again on this round, because
        // getPageNumber falls back to 1 for any class it doesn't hold.
        pagesMap?.safeClear()

        fetchNews()

        fetchProcedures()

        fetchProcessFlows()

        fetchObservations()

        fetchAnswers()

        fetchAnswerAssigned()

        fetchFormsAndReports()

        fetchIssues()

        fetchProjects()

        fetchCategories()

        fetchCabinets()

        fetchFiles()

        fetchQuestions(initial)

        fetchEmployees()

        fetchLessons()

        fetchToolboxTopicsAndTalks()

        fetchInternalUsers()
    }

    /**
     * Writes through the SQLiteOpenHelper directly, not through db, inside one transaction. Either
     * all category and question files are stored or, if any parse or read throws, nothing is
     * stored.
     */
    private fun fetchFromAssets(): Observable<Unit> {
        return observableFromBlock<Unit> {
            val assets = context.assets
            openHelper.writableDatabase.apply {
                beginTransaction()
                try {
                    // AssetManager.list returns null for a missing path, and then `!!` throws. The
                    // throw is delivered to the error callback in fetchData, and the transaction
                    // rolls back. Categories are inserted before questions.
                    assets.list("preload_data/categories")!!.forEach { filename ->
                        assets.open("preload_data/categories/$filename").use {
                            val categories: List<Category> = gson.fromJson(BufferedReader(InputStreamReader(it)),
                                    object : TypeToken<List<Category>>() {}.type)
                            categories.forEach {
                                insert(CategoryTable.TABLE_NAME,
                                        null,
                                        ObjectMapping.CATEGORY.putResolver.mapToContentValues(it, null))
                            }
                        }
                    }
                    assets.list("preload_data/questions")!!.forEach { filename ->
                        assets.open("preload_data/questions/$filename").use {
                            val questions: List<Question> = gson.fromJson(BufferedReader(InputStreamReader(it)),
                                    object : TypeToken<List<Question>>() {}.type)
                            questions.forEach {
                                insert(QuestionTable.TABLE_NAME,
                                        null,
                                        ObjectMapping.QUESTION.putResolver.mapToContentValues(it, null))
                            }
                        }
                    }
                    // endTransaction commits only because setTransactionSuccessful was called first.
                    // If an exception is thrown before this point, endTransaction rolls back.
                    setTransactionSuccessful()
                } finally {
                    endTransaction()
                }
            }
            // Emits only after endTransaction has committed, so fetchData's success callback, and
            // with it fetchRemote, sees the preloaded rows.
            it.onNext(Unit)
            it.onCompleted()
        }
    }

    /**
     * Adding to the set creates a new set and reassigns value, which is a read-modify-write step.
     * All four set mutators are synchronized on this instance, so concurrent fetch chains cannot
     * lose each other's updates.
     */
    @Synchronized
    private fun setFetching(cls: KClass<*>) {
        fetchesInProgress.value += cls
    }

    @Synchronized
    private fun removeFetching(cls: KClass<*>) {
        fetchesInProgress.value -= cls
    }

    /**
     * Marks the class as failed. The mark stays until a later successful fetch of that class calls
     * removeFetchError, or until onLogout runs.
     */
    @Synchronized
    private fun setFetchError(cls: KClass<*>, error: Throwable) {
        if (error !is HttpException) {
            val errorStringWriter = StringWriter()
            PrintWriter(errorStringWriter).use {
                error.printStackTrace(it)
            }
        }
        fetchesWithErrors.value += cls
    }

    @Synchronized
    private fun removeFetchError(cls: KClass<*>) {
        fetchesWithErrors.value -= cls
    }

    // shared preferences key holding the time of the last successful fetch
    private fun lastFetchedKey(cls: KClass<*>) = "lastFetched_${cls.simpleName}"

    /**
     * Needs three conditions to hold together: the time check, no fetch of this class already in
     * progress, and a connected SyncManager. A class never fetched reads 0 from preferences, so it
     * passes the time check at once. Setting force skips only the time check, so a forced fetch
     * still waits for connectivity and for a running fetch to finish.
     */
    private fun needsFetch(cls: KClass<*>, force: Boolean = false): Boolean {
        log("needsFetch: fetchesInProgress: ${fetchesInProgress.value.contains(cls)} connected: ${syncManager.connected.value} interval: ${sharedPrefs.getLong(lastFetchedKey(cls), 0) < System.currentTimeMillis() - SyncManager.MIN_FETCH_INTERVAL}")
        return (force || sharedPrefs.getLong(lastFetchedKey(cls), 0) < System.currentTimeMillis() - SyncManager.MIN_FETCH_INTERVAL)
                && !fetchesInProgress.value.contains(cls)
                && syncManager.connected.value
    }

    // call after each successful fetch
    private fun logSuccessfulFetch(cls: KClass<*>) {
        // apply writes asynchronously. needsFetch reads the value back from the in-memory
        // SharedPreferences, so the next check sees it right away.
        sharedPrefs.edit().putLong(lastFetchedKey(cls), System.currentTimeMillis()).apply()
    }

    /**
     * The only chain that starts straight from the network instead of from the newest stored row.
     * Each emitted page is written with dbWritePage before it reaches subscribeFetch.
     */
    fun fetchNews() {
        val cls = SafetyTopic::class
        if (!config.hasNews) {
            return
        }
        if (needsFetch(cls)) {
            log("fetchNews")
            setFetching(cls)
            val fetchNews = service.getNews().subscribeOn(fetchScheduler)
                    .flatMap { dbWritePage(it) }
            subscribeFetch(fetchNews, cls)
        }
    }

    /**
     * Like most fetches below, it reads the newest stored Procedure row and passes it to the step
     * object. That step also receives this manager and the class, so it can page and write through
     * this manager's helpers.
     */
    @Suppress("UNCHECKED_CAST")
    fun fetchProcedures() {
        val cls = Procedure::class
        if (!config.hasProcedures) {
            return
        }
        if (needsFetch(cls)) {
            log("fetchProcedures")
            setFetching(cls)
            val fetchProcedures = db.getOneAsObservable(Procedure::class.java, ProcedureTable.NEWEST_QUERY)
                    .subscribeOn(fetchScheduler)
                    .flatMap(ProcedureFlatMap(this, cls))
            subscribeFetch(fetchProcedures, cls)
        }
    }

    fun fetchProcessFlows() {
        val cls = ProcessFlow::class
        if (!config.hasProcessFlows) {
            return
        }
        if (needsFetch(cls)) {
            log("fetchProcessFlows")
            setFetching(cls)

            val fetchProcessFlows = db.getOneAsObservable(ProcessFlow::class.java, ProcessFlowTable.NEWEST_QUERY)
                    .subscribeOn(fetchScheduler)
                    .flatMap(ProcessFlowFlatMap(this, cls))
            subscribeFetch(fetchProcessFlows, cls)
        }
    }

    /**
     * Has no config gate, so it runs for every account whenever needsFetch allows. The second step
     * receives whatever the first step emits.
     */
    fun fetchProjects() {
        val cls = Project::class
        if (!needsFetch(cls)) {
            return
        }
        log("fetchProjects")
        setFetching(cls)
        val fetchProjects = db.getOneAsObservable(Project::class.java, ProjectTable.NEWEST_QUERY)
                .subscribeOn(fetchScheduler)
                .flatMap(ProjectFlatMap(this, cls))
                .flatMap(ProjectListFlatMap(this))
        subscribeFetch(fetchProjects, cls)
    }

    /**
     * Gated by hasObservations, like questions, observations and answers, so all four are skipped
     * together when observations are off.
     */
    fun fetchCategories() {
        val cls = Category::class
        if (!config.hasObservations) {
            return
        }
        if (needsFetch(cls)) {
            log("fetchCategories")
            setFetching(cls)
            val fetchCategories = db.getOneAsObservable(Category::class.java, CategoryTable.NEWEST_QUERY)
                    .subscribeOn(fetchScheduler)
                    .flatMap(CategoryFlatMap(this, cls))
                    .flatMap(CategoryListFlatMap(this))
            subscribeFetch(fetchCategories, cls)
        }
    }

    fun fetchCabinets() {
        val cls = Cabinet::class
        if (!config.hasFileCabinet) {
            return
        }
        if (needsFetch(cls)) {
            log("fetchCabinets")
            setFetching(cls)
            val fetchCabinets = db.getOneAsObservable(Cabinet::class.java, CabinetTable.NEWEST_QUERY)
                    .subscribeOn(fetchScheduler)
                    .flatMap(CabinetFlatMap(this, cls))
            subscribeFetch(fetchCabinets, cls)
        }
    }

    fun fetchFiles() {
        val cls = CabinetFile::class
        if (!config.hasFileCabinet) {
            return
        }
        if (needsFetch(cls)) {
            log("fetchFiles")
            setFetching(cls)
            val fetchFiles = db.getOneAsObservable(CabinetFile::class.java, FileTable.NEWEST_QUERY)
                    .subscribeOn(fetchScheduler)
                    .flatMap(FileFlatMap(this, cls))
            subscribeFetch(fetchFiles, cls)
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun fetchQuestions(initial: Boolean = false) {
        // loadOnce is null on the first fetch after the asset load and true otherwise.
        // QuestionFlatMap receives it alongside the core question list.
        val loadOnce = if (initial) null else true
        val cls = Question::class
        if (!config.hasObservations) {
            return
        }
        if (needsFetch(cls)) {
            log("fetchQuestions")
            // These lists are passed into the step objects and filled there. The doOnNext below
            // writes whatever they hold, after the client step and before the final step.
            val coreQuestions = mutableListOf<Question>()
            val compliQuestions = mutableListOf<Question>()
            setFetching(cls)

            val fetchQuestions = db.getOneAsObservable(Question::class.java, QuestionTable.NEWEST_QUERY)
                    .subscribeOn(fetchScheduler)
                    .flatMap(QuestionFlatMap(this, cls, loadOnce, coreQuestions))
                    .flatMap(QuestionClientFlatMap(this, initial, compliQuestions))
                    .doOnNext {
                        if (coreQuestions.isNotEmpty()) {
                            dbWriteList(coreQuestions)
                        }
                        if (compliQuestions.isNotEmpty()) {
                            dbWriteList(compliQuestions)
                        }
                    }
                    .flatMap(QuestionFinalFlatMap(this, cls))
            subscribeFetch(fetchQuestions, cls)
        }
    }

    fun fetchEmployees() {
        val cls = Employee::class
        if (!needsFetch(cls)) {
            return
        }
        log("fetchEmployees")
        setFetching(cls)
        val fetchEmployees = db.getOneAsObservable(Employee::class.java, EmployeeTable.NEWEST_QUERY)
                .subscribeOn(fetchScheduler)
                .flatMap(EmployeeFlatMap(this, cls))
        subscribeFetch(fetchEmployees, cls)
    }

    fun fetchInternalUsers() {
        val cls = InternalUser::class
        if (!needsFetch(cls)) {
            return
        }
        log("fetchInternalUsers")
        setFetching(cls)
        val fetchInternalUsers = db.getOneAsObservable(InternalUser::class.java, InternalUserTable.NEWEST_QUERY)
                .subscribeOn(fetchScheduler)
                .flatMap(InternalUserFlatMap(this, cls))
        subscribeFetch(fetchInternalUsers, cls)
    }

    fun fetchLessons() {
        val cls = Lesson::class
        if (!needsFetch(cls)) {
            return
        }
        log("fetchLessons")
        setFetching(cls)
        val fetchLessons = db.getOneAsObservable(Lesson::class.java, LessonTable.NEWEST_QUERY)
                .subscribeOn(fetchScheduler)
                .flatMap(LessonsFetchStep(this, cls))
        subscribeFetch(fetchLessons, cls)
    }

    fun fetchObservations() {
        val cls = Observation::class
        if (!config.hasObservations) {
            return
        }
        if (needsFetch(cls)) {
            log("fetchObservations")
            setFetching(cls)
            val fetchObservations = db.getOneAsObservable(Observation::class.java, ObservationTable.NEWEST_QUERY)
                    .subscribeOn(fetchScheduler)
                    .flatMap(FetchObservationsStep(this, cls))
            subscribeFetch(fetchObservations, cls)
        }
    }

    fun fetchAnswers() {
        val cls = Answer::class
        if (!config.hasObservations) {
            return
        }
        // This key names where the latest answer id is stored in preferences. When the key is
        // absent the lookup yields -1, and that -1 is passed to externalIdOptionalQuery.
        // FetchAnswersStep receives the key name, not the value.
        val lastId = "latest_answer"
        if (needsFetch(cls)) {
            log("fetchAnswers")
            val latest = sharedPrefs.getLong(lastId, -1)
            setFetching(cls)
            val fetchAnswers = db.getOneAsObservable(Answer::class.java, AnswerTable.externalIdOptionalQuery(latest))
                    .subscribeOn(fetchScheduler)
                    .flatMap(FetchAnswersStep(this, cls, lastId))
            subscribeFetch(fetchAnswers, cls)
        }
    }

    fun fetchAnswerAssigned() {
        val cls = AnswerAssignedMe::class
        if (!needsFetch(cls)) {
            return
        }
        log("fetchAnswerAssigned")
        // Uses its own preferences key, separate from fetchAnswers, but queries the same Answer
        // table to find its starting row.
        val lastId = "latest_assigned_answer"
        val latest = sharedPrefs.getLong(lastId, -1)
        setFetching(cls)
        val fetchAnswerAssigned = db.getOneAsObservable(Answer::class.java, AnswerTable.externalIdOptionalQuery(latest))
                .subscribeOn(fetchScheduler)
                .flatMap(AssignedPageLoader(this, cls, lastId))
        subscribeFetch(fetchAnswerAssigned, cls)
    }

    /**
     * Runs four stages in sequence under the single Report class: forms, then writing the
     * collected forms, then report fields, then reports. An error in any stage marks Report as
     * failed, and the stages after it don't run.
     */
    fun fetchFormsAndReports() {
        val cls = Report::class
        if (!needsFetch(cls)) {
            return
        }
        log("fetchFormsAndReports")

        val formList = mutableListOf<Form>()

        setFetching(cls)

        val fetchFormsAndResponses = db.getOneAsObservable(Form::class.java, FormTable.NEWEST_QUERY)
                .subscribeOn(fetchScheduler)
                .flatMap(FormFlatMap(this, cls, formList))
                .doOnNext {
                    // Writes the forms FormFlatMap has collected so far. This happens before
                    // report fields are fetched, so the later stages can read those forms from the
                    // database.
                    dbWriteList(formList)
                }
                .flatMap { db.getOneAsObservable(ReportField::class.java, ReportFieldTable.NEWEST_QUERY) }
                .flatMap(ReportFieldsFetchStep(this, cls))
                .flatMap { db.getOneAsObservable(Report::class.java, ReportTable.NEWEST_QUERY) }
                .flatMap(ReportFlatMap(this, cls))
        subscribeFetch(fetchFormsAndResponses, cls)
    }

    /**
     * Keeps the ids of the remote page, dropping null ids, and returns the locally stored report
     * fields that share those ids. For example, remote ids 4, 7 and null give a query for 4 and 7.
     */
    internal fun filterLocalReportFields(remoteResults: PagedList<ReportField>): List<ReportField> {
        val externalIds = remoteResults.results.mapNotNull { it.id }
        return db.getListBlocking(ReportField::class.java, ReportFieldTable.externalIdsQuery(externalIds))
    }

    /**
     * Copies the filename from a stored Image with the same external id onto the incoming image,
     * so the incoming object keeps the local filename when it is saved. A null image, a null id or
     * no match leaves the image unchanged.
     */
    internal fun setImageFilenameIfExist(field: Image?) {
        field?.let {
            field.id?.let { exId ->
                getImageByExId(exId)?.let {
                    field.filename = it.filename
                    log("setImageFilenameIfExist for $field")
                }
            }
        }
    }

    private fun getImageByExId(exId: Long) = db.getBlocking(Image::class.java, ImageTable.externalIdQuery(exId))

    fun fetchToolboxTopicsAndTalks() {
        val cls = ToolboxTalk::class
        if (!needsFetch(cls)) {
            return
        }
        log("fetchToolboxTopicsAndTalks")
        setFetching(cls)
        val fetchToolboxTopicsAndTalks = db.getOneAsObservable(ToolboxTopic::class.java, ToolboxTopicTable.NEWEST_QUERY)
                .subscribeOn(fetchScheduler)
                .flatMap(ToolboxTopicFlatMap(this, cls))
                .flatMap { db.getOneAsObservable(ToolboxTalk::class.java, ToolboxTalkTable.NEWEST_QUERY) }
                .flatMap(FetchToolboxTalksStep(this, cls))
        subscribeFetch(fetchToolboxTopicsAndTalks, cls)
    }

    /**
     * force is passed to needsFetch, so callers can refetch issues before the minimum interval has
     * passed.
     */
    fun fetchIssues(force: Boolean = false) {
        val cls = Issue::class
        if (!needsFetch(cls, force)) {
            return
        }
        log("fetchIssues")
        setFetching(cls)
        val fetchIssues = db.getOneAsObservable(Issue::class.java, IssueTable.NEWEST_QUERY)
                .subscribeOn(fetchScheduler)
                .flatMap(IssueFlatMap(this, cls))
        subscribeFetch(fetchIssues, cls)
    }

    /**
     * For each report already stored locally, it copies the local visible flag onto the server
     * copy before writing, so local visibility survives a refetch. Every item must be a Report
     * with a non-null id, or the cast or `!!` throws and fails the fetch. It makes one blocking
     * query per row and returns the same page after the write.
     */
    fun <T> dbWriteReportPage(list: PagedList<T>): Observable<PagedList<T>> {
        log("dbWriteReportPage has ${list.results.size}")
        list.results.forEach {
            val newReport = it as Report
            val localVersion = db.getBlocking(Report::class.java, ReportTable.externalIdQuery(newReport.id!!))
            localVersion?.let {
                log("dbWriteReportPage localVersion: ${localVersion.visible} serverVersion: ${newReport.visible}")
                newReport.visible = localVersion.visible
            }
        }
        return db.putListAsObservable(list.results).map { list }
    }

    /**
     * Writes the page's results and then re-emits the whole page, so the next operator can still
     * read its paging data.
     */
    fun <T> dbWritePage(list: PagedList<T>): Observable<PagedList<T>> =
            db.putListAsObservable(list.results).map { list }

    fun <T> dbWritePageBlocking(list: PagedList<T>) {
        db.putListBlocking(list.results)
                .results()
    }

    /**
     * Used by the doOnNext stages in fetchQuestions and fetchFormsAndReports, and it writes on the
     * calling thread.
     */
    fun <T> dbWriteList(list: List<T>) {
        db.putListBlocking(list)
                .results()
    }

    /**
     * The success lambda is onNext, so it runs once for every item the chain emits, not once at
     * completion. On error the class is added to the error set before it leaves the in-progress
     * set, so observers never see it in neither set. The error is then passed to SyncManager.
     */
    private fun <T> subscribeFetch(fetchObservable: Observable<T>, cls: KClass<*>) =
            fetchObservable.subscribe({
                logSuccessfulFetch(cls)
                removeFetchError(cls)
                removeFetching(cls)
                onDataLoaded(cls)
            }, {
                Log.d("RETRY", "subscribeFetch: Throwable: $cls it: $it")
                setFetchError(cls, it)
                removeFetching(cls)
                syncManager.handleNetworkError(it)
            })

    /**
     * Returns the last loaded page plus one, or 1 if the class has no entry or the map is null.
     * For example, after onPageLoaded(cls, 2) this returns 3.
     */
    fun getPageNumber(cls: KClass<*>) = if (pagesMap?.containsKey(cls) == true) pagesMap!![cls]!! + 1 else 1

    /**
     * The step objects call this after each page. If the map is null, the call does nothing.
     */
    fun onPageLoaded(cls: KClass<*>, number: Int) {
        pagesMap?.put(cls, number)
    }

    /**
     * Removing the entry makes the next fetch of this class start again at page 1.
     */
    private fun onDataLoaded(cls: KClass<*>) {
        pagesMap?.remove(cls)
    }

    /**
     * Resets the flags and sets here, but it doesn't unsubscribe running chains. Their callbacks
     * can still add classes back to the sets after this returns.
     */
    fun onLogout() {
        pagesMap?.safeClear()
        hasStartedFetches = false
        fetchesInProgress.value = emptySet()
        fetchesWithErrors.value = emptySet()
        fetchesPending.value = false
        isFetchingAssets = false
    }

    // logging is disabled
    fun log(message: String) {
    }

    /**
     * An exception thrown by clear is caught and logged, so it cannot stop fetchRemote or
     * onLogout. The map keeps whatever entries it had.
     */
    private fun <K, V> MutableMap<K, V>.safeClear(){
        try {
            this.clear()
        }catch (e:Exception){
            Log.e(LOG_TAG, "exception during clear mutable map")
        }
    }
}
