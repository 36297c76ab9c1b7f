/*
 * Wraps a Retrofit and OkHttp client that talks to the backend through RxJava 1 observables. The
 * list readers each fetch one page of a resource, filtered by app id, user or client and an
 * optional updated-since date. The post methods turn local models into request bodies and choose
 * create, update or delete from whether the model already has a server id. The constructor builds
 * one OkHttpClient with fixed timeouts and an interceptor chain, and every call goes through the
 * single RetrofitService made from it. getPage and getAllPages drive the paged readers by
 * following each page's next link until it is null.
 */
package com.elrilix.whitelabel.network

import android.content.Context

import com.elrilix.whitelabel.R
import com.elrilix.whitelabel.model.Answer
import com.elrilix.whitelabel.model.AppProject
import com.elrilix.whitelabel.model.BatchReportResponse
import com.elrilix.whitelabel.model.Cabinet
import com.elrilix.whitelabel.model.CabinetFile
import com.elrilix.whitelabel.model.Category
import com.elrilix.whitelabel.model.ClientAppQuestion
import com.elrilix.whitelabel.model.CorrectiveAction
import com.elrilix.whitelabel.model.DateOnlyDate
import com.elrilix.whitelabel.model.DeviceRegistrationResponse
import com.elrilix.whitelabel.model.Employee
import com.elrilix.whitelabel.model.ExAssignee2Answer
import com.elrilix.whitelabel.model.ExternalUser
import com.elrilix.whitelabel.model.Form
import com.elrilix.whitelabel.model.ISO8601Date
import com.elrilix.whitelabel.model.Image
import com.elrilix.whitelabel.model.InAssignee2Answer
import com.elrilix.whitelabel.model.InternalUser
import com.elrilix.whitelabel.model.Issue
import com.elrilix.whitelabel.model.Lesson
import com.elrilix.whitelabel.model.MetaInfo
import com.elrilix.whitelabel.model.MinimalProject
import com.elrilix.whitelabel.model.Note
import com.elrilix.whitelabel.model.Observation
import com.elrilix.whitelabel.model.ObservationNote
import com.elrilix.whitelabel.model.PagedList
import com.elrilix.whitelabel.model.PostResponse
import com.elrilix.whitelabel.model.Procedure
import com.elrilix.whitelabel.model.ProcessFlow
import com.elrilix.whitelabel.model.Question
import com.elrilix.whitelabel.model.Report
import com.elrilix.whitelabel.model.ReportField
import com.elrilix.whitelabel.model.ReportField2MultiAnswer
import com.elrilix.whitelabel.model.ResponseImage
import com.elrilix.whitelabel.model.SafetyTopic
import com.elrilix.whitelabel.model.Signature
import com.elrilix.whitelabel.model.Sketch
import com.elrilix.whitelabel.model.TokenResponse
import com.elrilix.whitelabel.model.ToolboxNote
import com.elrilix.whitelabel.model.ToolboxTalk
import com.elrilix.whitelabel.model.ToolboxTopic
import com.elrilix.whitelabel.model.UpdateInformation
import com.elrilix.whitelabel.model.User
import com.elrilix.whitelabel.model.deep_link.ExternalFormDeepLink
import com.elrilix.whitelabel.synchelper.model.Synchronization
import com.elrilix.whitelabel.synchelper.model.SynchronizationType
import com.elrilix.whitelabel.util.AccountManager
import com.elrilix.whitelabel.util.OkHttpEnsureTrailingSlashInterceptor
import com.elrilix.whitelabel.viewmodel.PartyName
import com.google.gson.Gson

import java.io.File
import java.util.Date
import java.util.UUID
import java.util.concurrent.TimeUnit

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

import rx.Observable
import rx.schedulers.Schedulers
import rx.subjects.BehaviorSubject

/**
 * Built once from the server base URL and the extra interceptors. The injected gson is also given
 * to the Retrofit converter, so request and response bodies use the same Gson settings.
 */
class NetworkService(val context: Context, baseURL: String, okHttpInterceptors: List<okhttp3.Interceptor>, val gson: Gson, val accountManager: AccountManager) {
    /**
     * Created in init from okHttpClient; every endpoint call in this class goes through it.
     */
    private val retrofitService: RetrofitService
    /**
     * Public, so callers can issue requests outside Retrofit with the same timeouts and
     * interceptors.
     */
    val okHttpClient: OkHttpClient
    /**
     * Sort key passed to the incremental list readers, so pages come ordered by update time;
     * getUsers sends nameSort instead.
     */
    private val dateUpdatedSort = "date_updated"
    private val nameSort = "name"
    /**
     * Parsed from the app_id string resource on first use and then cached. A non-numeric resource
     * makes that first access throw NumberFormatException.
     */
    val appId by lazy { context.getString(R.string.app_id).toLong() }

    init {
        val authInterceptor = AuthInterceptor(accountManager)
        val userAgentInterceptor = UserAgentInterceptor(context.resources.getString(R.string.app_name))

        val okHttpClientBuilder = OkHttpClient.Builder()
        with(okHttpClientBuilder) {
            // Timeouts come from the companion constants in seconds: 180 to connect, 120 to read
            // and 300 to write.
            connectTimeout(NetworkService.CONNECT_TIMEOUT_DURATION, TimeUnit.SECONDS)
            readTimeout(NetworkService.READ_TIMEOUT_DURATION, TimeUnit.SECONDS)
            writeTimeout(NetworkService.WRITE_TIMEOUT_DURATION, TimeUnit.SECONDS)

            // add trailing slash interceptor
            addInterceptor(OkHttpEnsureTrailingSlashInterceptor())

            // OkHttp runs application interceptors in the order they are added. The URL is
            // therefore normalised first, then the auth and user-agent interceptors run, and the
            // caller-supplied ones come after these.
            addInterceptor(authInterceptor)
            addInterceptor(userAgentInterceptor)

            // An empty list adds nothing, and the client then runs with only the three built-in
            // interceptors.
            okHttpInterceptors.forEach(::addInterceptor)
        }

        // retryOnConnectionFailure lets OkHttp retry on its own when a connection fails or drops
        // before a response arrives.
        okHttpClient = okHttpClientBuilder.retryOnConnectionFailure(true).build()
        // The call adapter subscribes every Retrofit observable on Schedulers.io(), so callers do
        // not need their own subscribeOn to keep network work off the calling thread.
        retrofitService = Retrofit.Builder()
                .baseUrl(baseURL)
                .client(okHttpClient)
                .addCallAdapterFactory(RxJavaCallAdapterFactory.createWithScheduler(
                        Schedulers.io()))
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build()
                .create(RetrofitService::class.java)
    }

    /**
     * Recomputed from the stored user on every read. It is null when no user or client is stored,
     * which makes the methods that require it throw.
     */
    val clientId: Long?
        get() = accountManager.getUser()?.client?.id

    val userId: Long?
        get() = accountManager.getUser()?.id

    fun resetUsername(email: String): Observable<Unit> {
        return retrofitService.forgotUsername(ForgotUsernameRequest(email))
    }

    fun resetPassword(username: String): Observable<Unit> {
        return retrofitService.forgotPassword(ForgotPasswordRequest(username))
    }

    fun getToken(username: String, password: String): Observable<TokenResponse> {
        return retrofitService.getToken(username, password)
    }

    /**
     * An explicit token wins over the stored one, so the user can be fetched with a token from
     * getToken before it is stored. The header value is sent as "Token <auth>".
     */
    fun getUser(token: String? = null): Observable<User> {
        val auth = token ?: accountManager.getToken()
        return retrofitService.getUser("Token $auth")
    }

    fun getNews(): Observable<PagedList<SafetyTopic>> {
        return retrofitService.getNews(appId, GETBoolean(true), GETBoolean(true))
    }

    /**
     * This is the full-versus-delta pattern used by several readers. With updatedSince null,
     * fetchActive gives GETBoolean(true) and the date argument is null. With a date, fetchActive
     * gives null and the ISO 8601 string is sent instead.
     */
    fun getAppProjects(page: Int, updatedSince: Date?): Observable<PagedList<AppProject>> {
        return retrofitService.getAppProjects(page, appId, dateUpdatedSort,
                fetchActive(updatedSince), iso8601(updatedSince))
    }

    fun getProjects(page: Int, updatedSince: Date?): Observable<PagedList<MinimalProject>> {
        return retrofitService.getProjects(page, dateUpdatedSort,
                fetchActive(updatedSince), iso8601(updatedSince))
    }

    fun getCategories(page: Int, updatedSince: Date?): Observable<PagedList<Category>> {
        return retrofitService.getCategories(page, dateUpdatedSort, appId,
                iso8601(updatedSince))
    }

    fun getCustomCategories(page: Int): Observable<PagedList<Category>> {
        return retrofitService.getCustomCategories(page, dateUpdatedSort, appId,
                GETBoolean(true), GETBoolean(true))
    }

    fun getCabinets(page: Int, updatedSince: Date?): Observable<PagedList<Cabinet>> {
        return retrofitService.getCabinets(page, appId, dateUpdatedSort,
                fetchActive(updatedSince), iso8601(updatedSince))
    }

    fun getCabinetFiles(page: Int, updatedSince: Date?): Observable<PagedList<CabinetFile>> {
        return retrofitService.getCabinetFiles(page, appId, dateUpdatedSort,
                fetchActive(updatedSince), iso8601(updatedSince))
    }

    /**
     * The arguments are positional, and here fetchActive comes before the sort key, unlike
     * getCabinets. The order must match RetrofitService.getProcedures.
     */
    fun getProcedures(page: Int, updatedSince: Date?): Observable<PagedList<Procedure>> {
        return retrofitService.getProcedures(page, appId, fetchActive(updatedSince),
                dateUpdatedSort, iso8601(updatedSince))
    }

    fun getProcessFlows(page: Int, updatedSince: Date?): Observable<PagedList<ProcessFlow>> {
        return retrofitService.getProcessFlows(page, appId, fetchActive(updatedSince),
                dateUpdatedSort, iso8601(updatedSince))
    }

    /**
     * When my is true the date filter is dropped, so the caller's own questions are always fetched
     * in full. The page size is 200.
     */
    fun getQuestions(page: Int, updatedSince: Date?, my: Boolean?): Observable<PagedList<Question>> {
        val updatedSinceFixed = if (my == true) null else iso8601(updatedSince)
        return retrofitService.getQuestions(appId, page, 200, dateUpdatedSort,
                updatedSinceFixed, my)
    }

    fun getGlobalQuestions(page: Int, updatedSince: Date?): Observable<PagedList<Question>> {
        return retrofitService.getGlobalQuestions(appId, page, 200, dateUpdatedSort,
                iso8601(updatedSince), true)
    }

    /**
     * The date is sent only when initial is true; on other calls no date filter is passed. A
     * missing stored client id throws NullPointerException before any request is made.
     */
    fun getClientAppQuestions(page: Int, updatedSince: Date?, initial: Boolean): Observable<PagedList<ClientAppQuestion>> {
        val updatedSinceFixed = if (initial) iso8601(updatedSince) else null
        return retrofitService.getClientAppQuestions(appId, clientId ?: throw NullPointerException(), page, 200, dateUpdatedSort,
                updatedSinceFixed)
    }

    /**
     * Page size here is 20, smaller than the 100 or 200 used by most other readers.
     */
    fun getObservations(page: Int, updatedSince: Date?): Observable<PagedList<Observation>> {
        return retrofitService.getObservations(appId, page, 20, dateUpdatedSort,
                iso8601(updatedSince))
    }

    /**
     * userId is resolved when this method runs. A missing user therefore throws
     * NullPointerException synchronously, not as an onError on the returned observable, and the
     * same holds for the other readers that require userId.
     */
    fun getAnswers(page: Int, updatedSince: Date?): Observable<PagedList<Answer>>{
        return retrofitService.getAnswers(userId ?: throw NullPointerException(), page, 200, dateUpdatedSort,
                iso8601(updatedSince))
    }

    /**
     * Filters by year and month instead of an updated-since date, with GETBoolean(true) passed in
     * the slot after the sort key.
     */
    fun getTimeframeCompletedAnswers(page: Int, year: Int, month: Int): Observable<PagedList<Answer>> {
        return retrofitService.getTimeframeCompletedAnswers(userId ?: throw NullPointerException(), page, 200, dateUpdatedSort,
                GETBoolean(true), year, month)
    }

    fun getAssignedAnswers(page: Int, updatedSince: Date?): Observable<PagedList<Answer>>{
        return retrofitService.getAssignedAnswers(appId, userId ?: throw NullPointerException(), page, 100, dateUpdatedSort,
                iso8601(updatedSince))
    }

    fun getForms(page: Int, updatedSince: Date?): Observable<PagedList<Form>> {
        return retrofitService.getForms(appId, page, 20, dateUpdatedSort,
                iso8601(updatedSince))
    }

    fun getReports(page: Int, updatedSince: Date?): Observable<PagedList<Report>> {
        return retrofitService.getReports(appId, userId ?: throw NullPointerException(), page, 100, dateUpdatedSort, iso8601(updatedSince))
    }

    fun getReportFields(page: Int, updatedSince: Date?): Observable<PagedList<ReportField>> {
        return retrofitService.getReportFields(appId, userId ?: throw NullPointerException(), page, 100, dateUpdatedSort, iso8601(updatedSince))
    }

    fun getIssues(page: Int, updatedSince: Date?): Observable<PagedList<Issue>> {
        return retrofitService.getIssues(appId, page, 100, dateUpdatedSort,
                iso8601(updatedSince))
    }

    fun getEmployees(page: Int, updatedSince: Date?): Observable<PagedList<Employee>> {
        return retrofitService.getEmployees(page, 100, dateUpdatedSort, iso8601(updatedSince))
    }

    fun getLessons(page: Int, updatedSince: Date?): Observable<PagedList<Lesson>> {
        return retrofitService.getLessons(appId, userId ?: throw NullPointerException(), page, 100, dateUpdatedSort, iso8601(updatedSince))
    }

    fun getToolboxTopics(page: Int, updatedSince: Date?): Observable<PagedList<ToolboxTopic>> {
        return retrofitService.getToolboxTopics(appId, userId ?: throw NullPointerException(), page, 100, dateUpdatedSort, iso8601(updatedSince))
    }

    fun getToolboxTalks(page: Int, updatedSince: Date?): Observable<PagedList<ToolboxTalk>> {
        return retrofitService.getToolboxTalks(appId, userId ?: throw NullPointerException(), page, 100, dateUpdatedSort, iso8601(updatedSince))
    }

    /**
     * Sorted by name rather than update time; the false and -180 arguments are passed through
     * unchanged.
     */
    fun getUsers(page: Int, updatedSince: Date?): Observable<PagedList<InternalUser>> {
        return retrofitService.getUsers(page, 100, nameSort, false, -180, iso8601(updatedSince))
    }

    /**
     * Mutates the caller's lesson by setting isActive to the inverse of isDeleted before sending.
     * A missing metadata map is replaced by an empty one, so the request always carries a map. A
     * lesson with an id is updated at that id; otherwise a new one is created.
     */
    fun postLesson(lesson: Lesson, images: List<Image>): Observable<Lesson> {
        lesson.isActive = !lesson.isDeleted
        val metadata = lesson.metadata ?: mutableMapOf<String, MetaInfo>()
        val request = POSTLesson(appId = appId, source = lesson, images = images, metadata = metadata)
        return if (lesson.id != null) {
            retrofitService.updateLesson(lesson.id!!, request)
        } else {
            retrofitService.createLesson(request)
        }
    }

    /**
     * Needs a category id and a stored client id; either one missing throws before any request.
     * Only signatures with an id are linked, and one without an id is left out rather than
     * failing: ids [5, null, 7] send [5, 7]. A null questions list is sent as empty.
     */
    fun postObservation(observation: Observation, signatures: List<Signature>): Observable<Observation> {
        val request = POSTObservation(
                observation.project.id,
                observation.category.id ?: throw NullPointerException(),
                clientId ?: throw NullPointerException(),
                appId,
                observation.clientObjectKey,
                observation.lat,
                observation.lng,
                observation.locationRadius,
                observation.locationAge,
                observation.questions ?: emptyList(),
                signatures.filter { it.id != null }.map{ it.id ?: throw NullPointerException() },
                observation.synchronised,
                observation.createdAt,
                observation.metadata
        )
        return if (observation.id != null) {
            retrofitService.updateObservation(observation.id ?: throw NullPointerException(), request)
        } else {
            retrofitService.postObservation(request)
        }
    }

    /**
     * Always creates, with no update path, and the response is a PostResponse rather than the
     * report.
     */
    fun createReport(report: Report): Observable<PostResponse> {
        return retrofitService.createReport(POSTReport(report.externalProjectId, report.externalFormId,
                userId ?: throw NullPointerException(),
                appId,
                report.clientObjectKey,
                report.lat,
                report.lng,
                report.locationRadius,
                report.locationAge,
                report.synchronised,
                report.createdAt,
                report.metadata))
    }

    /**
     * Picks the status endpoint by root.type and sends isDataSynchronizedWithServer. Each handled
     * type requires externalId. Any other type makes no request and emits PUTStatus(false) at
     * once.
     */
    fun updateRootStatus(root: Synchronization): Observable<PUTStatus> {
        return when (root.type) {
            SynchronizationType.REPORT ->
                retrofitService.updateReportStatus(root.externalId ?: throw NullPointerException(), PUTStatus(root.isDataSynchronizedWithServer))
            SynchronizationType.OBSERVATION ->
                retrofitService.updateObservationStatus(root.externalId ?: throw NullPointerException(), PUTStatus(root.isDataSynchronizedWithServer))
            SynchronizationType.TOOLBOX_TALK ->
                retrofitService.updateToolboxTalkStatus(root.externalId ?: throw NullPointerException(), PUTStatus(root.isDataSynchronizedWithServer))
            SynchronizationType.LESSON ->
                retrofitService.updateLessonStatus(root.externalId ?: throw NullPointerException(), PUTStatus(root.isDataSynchronizedWithServer))
            SynchronizationType.ANSWER ->
                retrofitService.updateAnswerStatus(root.externalId ?: throw NullPointerException(), PUTStatus(root.isDataSynchronizedWithServer))
            else -> Observable.just(PUTStatus(false))
        }
    }

    fun createBatchReport(observations: List<Long>, parties: List<PartyName>, allowPartiesNA: Boolean): Observable<BatchReportResponse> {
        return retrofitService.createBatchReport(POSTBatchReport(observations, parties, allowPartiesNA, appId))
    }

    fun postAnswers(observationId: Long, answers: List<Answer>): Observable<Unit>{
        return retrofitService.postAnswers(observationId, AnswersRequest(answers))
    }

    /**
     * The answer fields are copied into the body, while actions, notes and images are linked by id
     * only, and any without an id are dropped. answer.id also goes into the body, and the same id
     * decides between updateAnswer and postAnswer.
     */
    fun postAnswer(answer: Answer, images:List<Image>, notes: List<Note>, actions:List<CorrectiveAction>): Observable<Answer> {
        val request = POSTAnswer(
                answer.id,
                answer.answer,
                answer.severity,
                answer.externalQuestionId,
                answer.setId,
                answer.externalObservationId,
                answer.partyObserved,
                answer.reference,
                answer.assignedTo,
                answer.internalAssignes,
                answer.clientObjectKey,
                answer.lat,
                answer.lng,
                answer.locationRadius,
                answer.locationAge,
                actions.filter { it.id != null }.map{ it.id ?: throw NullPointerException() },
                notes.filter { it.id != null }.map{ it.id ?: throw NullPointerException() },
                images.filter { it.id != null }.map{ it.id ?: throw NullPointerException() },
                answer.metadata
        )
       return if (answer.id != null) {
            retrofitService.updateAnswer(answer.id ?: throw NullPointerException(), request)
        } else {
            retrofitService.postAnswer(request)
        }
    }

    /**
     * Needs externalReportId. Only the first map snapshot's id is sent, and an empty list sends
     * null. Images, signatures and sketches without an id are dropped.
     */
    fun postReportField(field: ReportField, images:List<Image>, signatures: List<Signature>,
                        sketches:List<Sketch>, mapSnapshots: List<Image>): Observable<ReportField>{

        val request = POSTReportField(
                field.externalReportId ?: throw NullPointerException(),
                field.externalFieldId,
                field.text,
                field.date,
                field.time,
                images.filter { it.id != null }.map{ it.id ?: throw NullPointerException() },
                signatures.filter { it.id != null }.map{ it.id ?: throw NullPointerException() },
                sketches.filter { it.id != null }.map{ it.id ?: throw NullPointerException() },
                field.setId,
                if (mapSnapshots.isEmpty()) null else mapSnapshots[0].id,
                field.metadata,
                field.chosenAnswer
        )

        return if (field.id != null) {
            retrofitService.updateReportField(field.id ?: throw NullPointerException(), request)
        } else {
            retrofitService.postReportField(request)
        }
    }

    /**
     * A note with an id goes to the update endpoint at that id, and one without an id goes to
     * create; the note itself is the body.
     */
    fun postNote(note: Note): Observable<Note> {
        return if (note.id != null) {
            retrofitService.updateNote(note.id ?: throw NullPointerException(), note)
        } else {
            retrofitService.postNote(note)
        }
    }

    fun postToolboxNote(note: ToolboxNote): Observable<ToolboxNote> {
        return if (note.id != null) {
            retrofitService.updateToolboxNote(note.id ?: throw NullPointerException(), note)
        } else {
            retrofitService.postToolboxNote(note)
        }
    }

    fun postObservationNote(note: ObservationNote): Observable<ObservationNote> {
        return if (note.id != null) {
            retrofitService.updateObservationNote(note.id ?: throw NullPointerException(), note)
        } else {
            retrofitService.postObservationNote(note)
        }
    }

    fun postCorrectiveAction(action: CorrectiveAction): Observable<CorrectiveAction> {
        return if (action.id != null) {
            retrofitService.updateCorrectiveAction(action.id ?: throw NullPointerException(), action)
        } else {
            retrofitService.postCorrectiveAction(action)
        }
    }

    /**
     * The request is built before the branch, so even the delete path needs externalImageId and a
     * stored user id. A null name becomes an empty string. No id means create; with an id,
     * isDeletedFlag chooses delete over update, while the body carries isDeleted.
     */
    fun postSignature(signature: Signature): Observable<Signature> {
        val request = POSTSignature(
                signature.id,
                signature.name ?: "",
                signature.externalImageId ?: throw NullPointerException(),
                signature.isDeleted,
                userId ?: throw NullPointerException(),
                signature.metadata
        )
        return if (signature.id == null) {
            retrofitService.postSignature(request)
        } else {
            if (signature.isDeletedFlag) {
                retrofitService.deleteSignature(signature.id ?: throw NullPointerException())
            } else {
                retrofitService.updateSignature(signature.id ?: throw NullPointerException(), request)
            }
        }
    }

    /**
     * Same flow as postSignature and the same POSTSignature body type; only the create, update and
     * delete endpoints differ.
     */
    fun postSketch(sketch: Sketch): Observable<Sketch> {
        val request = POSTSignature(
                sketch.id,
                sketch.name ?: "",
                sketch.externalImageId ?: throw NullPointerException(),
                sketch.isDeleted,
                userId ?: throw NullPointerException(),
                sketch.metadata
        )
        return if (sketch.id == null) {
            retrofitService.postSketch(request)
        } else {
            if (sketch.isDeletedFlag) {
                retrofitService.deleteSketch(sketch.id ?: throw NullPointerException())
            } else {
                retrofitService.updateSketch(sketch.id ?: throw NullPointerException(), request)
            }
        }
    }

    /**
     * Needs a stored client id, read straight from accountManager in the same way as clientId. The
     * talk is embedded in the request with appId, and a missing metadata map becomes an empty one.
     */
    fun postToolboxTalk(talk: ToolboxTalk, images: List<Image>, notes: List<ToolboxNote>, signatures: List<Signature>): Observable<ToolboxTalk> {
        val request = POSTToolboxTalk(
                appId,
                talk,
                images.filter { it.id != null }.map{ it.id ?: throw NullPointerException() },
                notes.filter { it.id != null }.map{ it.id ?: throw NullPointerException() },
                signatures.filter { it.id != null }.map{ it.id ?: throw NullPointerException() },
                accountManager.getUser()?.client?.id ?: throw NullPointerException(),
                talk.metadata ?: mutableMapOf<String, MetaInfo>()
        )
        return if (talk.id != null) {
            retrofitService.updateToolboxTalk(talk.id ?: throw NullPointerException(), request)
        } else {
            retrofitService.postToolboxTalk(request)
        }
    }

    fun postInAssignee2Answer(inAssignee: InAssignee2Answer): Observable<InAssignee2Answer> {
        return if (inAssignee.id != null) {
            retrofitService.updateInAssignee2Answer(inAssignee.id ?: throw NullPointerException(), inAssignee)
        } else {
            retrofitService.postInAssignee2Answer(inAssignee)
        }
    }

    /**
     * postInAssignee2Answer sends its model as it is, but here the external assignee is wrapped in
     * POSTExternalAssignee2Answer for both create and update.
     */
    fun postExAssignee2Answer(exAssignee: ExAssignee2Answer): Observable<ExAssignee2Answer> {
        return if (exAssignee.id != null) {
            retrofitService.updateExAssignee2Answer(exAssignee.id ?: throw NullPointerException(), POSTExternalAssignee2Answer(exAssignee))
        } else {
            retrofitService.postExAssignee2Answer(POSTExternalAssignee2Answer(exAssignee))
        }
    }

    fun postReportField2MultiAnswer(reportField2MultiAnswer: ReportField2MultiAnswer): Observable<ReportField2MultiAnswer> {
        return if (reportField2MultiAnswer.id != null) {
            retrofitService.updateReportField2MultiAnswer(reportField2MultiAnswer.id ?: throw NullPointerException(), reportField2MultiAnswer)
        } else {
            retrofitService.postReportField2MultiAnswer(reportField2MultiAnswer)
        }
    }

    fun postExternalContact(externalUser: ExternalUser): Observable<ExternalUser> {
        return if (externalUser.id != null) {
            retrofitService.updateExternalContact(externalUser.id ?: throw NullPointerException(), externalUser)
        } else {
            retrofitService.postExternalContact(externalUser)
        }
    }

    /**
     * There are four outcomes. A new image is either copied on the server, uploaded from a local
     * file, or, when no file exists, returned locally without a request. An existing image is
     * deleted or updated.
     */
    fun uploadImage(image: Image): Observable<ResponseImage> {
        return if (image.id == null) {

            val filename = image.filename ?: throw NullPointerException("filename")

            // A filename of the form "copy:<id>" asks the server to copy an existing image, so
            // "copy:42" calls copyImage(42). A non-numeric id after the prefix throws
            // NullPointerException.
            if (filename.startsWith("copy:")) {
                val copySrcId = filename.substring("copy:".length).toLongOrNull()
                return retrofitService.copyImage(copySrcId ?: throw NullPointerException())
            }

            // builds an optional form part for a nullable number
            val doublePartGenerator = { name: String, value: Double? ->
                value?.let { MultipartBody.Part.createFormData(name, it.toString()) }
            }

            // image.filename serves as the local path; it was checked for null above.
            val file = File(image.filename)

            // A null isVisible counts as false, so is_visible is always sent as "true" or "false".
            val isVisible = image.isVisible == true

            // The uploaded part gets a new random UUID name with a .jpg extension and the
            // image/jpeg type, whatever the local file is called. Location fields that are null
            // produce null parts.
            if (file.exists()) {
                retrofitService.uploadImage(
                        MultipartBody.Part.createFormData("image",
                                UUID.randomUUID().toString() + ".jpg",
                                RequestBody.create("image/jpeg".toMediaTypeOrNull(), file)),
                        MultipartBody.Part.createFormData("is_visible", isVisible.toString()),
                        doublePartGenerator("lat", image.lat),
                        doublePartGenerator("lon", image.lng),
                        doublePartGenerator("location_age", image.locationAge),
                        doublePartGenerator("location_radius", image.locationRadius)
                )
            } else {
                // With no local file nothing is sent, and the result is built from the image's own
                // fields with the id still null.
                Observable.just(ResponseImage(image.id, image.url, image.lat, image.isVisible, image.isDeleted,
                        image.lng, image.locationRadius, image.locationAge))
            }

        } else {
            // Only isDeleted == true deletes; false or null updates the image with its current
            // fields.
            if (image.isDeleted == true) {
                retrofitService.deleteImage(image.id ?: throw NullPointerException())
            } else {
                retrofitService.updateImage(image.id ?: throw NullPointerException(), image)
            }
        }
    }

    fun checkForUpdate(): Observable<UpdateInformation> {
        return retrofitService.checkForUpdate()
    }

    fun sendDeviceToken(deviceInfo: POSTGCMDevice): Observable<DeviceRegistrationResponse> {
        return retrofitService.sendDeviceToken(deviceInfo)
    }

    fun removeDeviceToken(token: String): Observable<DELETEGCMDevice> {
        return retrofitService.removeDeviceToken(token)
    }

    fun getAnswer(answerId: Long): Observable<Answer> {
        return retrofitService.getAnswer(answerId)
    }

    fun getObservation(observationId: Long): Observable<Observation> {
        return retrofitService.getObservation(observationId)
    }

    fun getDeepLinkData(link: String): Observable<ExternalFormDeepLink> {
        return retrofitService.deepLink(link)
    }

    /**
     * Subscribing fetches every page from page 1 on and emits a single item once the last page has
     * arrived. Page contents are discarded here, so any storing has to happen inside the
     * observable that requestFactory returns.
     */
    fun <T> getAllPages(requestFactory: (Int) -> Observable<PagedList<T>>): Observable<Unit> =
            getPage(requestFactory, 1).collect({ null }, { _, _ -> })

    /**
     * Same as the overload above, but it starts from initialPage, so 3 fetches pages 3, 4 and
     * onward.
     */
    fun <T> getAllPages(initialPage: Int, requestFactory: (Int) -> Observable<PagedList<T>>): Observable<Unit> =
            getPage(requestFactory, initialPage).collect({ null }, { _, _ -> })

    fun <T> getPage(requestFactory: (Int) -> Observable<PagedList<T>>, page: Int): Observable<PagedList<T>> {
        // Holds the next page number to fetch, or null once the last page has been seen. It is
        // created per call, so separate getPage calls page independently.
        val pageSubject = BehaviorSubject.create<Int?>(page)

        // first() reads the current number and completes, so each pass issues exactly one request.
        // After each page, doOnNext stores page + 1 if next is non-null, and null otherwise. When
        // a pass completes, repeatWhen reads the subject: a number starts another pass, and null
        // ends the stream. Starting at page 1, with next links on pages 1 and 2 but not on 3,
        // pages 1, 2 and 3 are emitted and then the stream completes. An error ends paging,
        // because repeatWhen reacts only to completion.
        return pageSubject.first()
                .flatMap { requestFactory(it!!) }
                // queue the next page number, or null when there are no more pages
                .doOnNext { pageSubject.onNext(if (it.next != null) pageSubject.value!! + 1 else null) }
                .repeatWhen { completed -> completed.flatMap { pageSubject.first() }.takeWhile { it != null } }
    }

    /**
     * Formats with DateOnlyDate; a null date, or a null result from formatting, falls back to
     * formatting time 0.
     */
    fun dateOnly(date: Date?) = DateOnlyDate.format(date?.time) ?: DateOnlyDate.format(0)!!

    /**
     * Null in gives null out, so callers can pass an optional date straight through as a query
     * argument.
     */
    fun iso8601(date: Date?): String? = date?.let { ISO8601Date.format(it.time)!! }

    /**
     * Gives GETBoolean(true) only for a full fetch with no date; for a delta fetch it gives null.
     */
    fun fetchActive(updatedDate: Date?) =
            if (updatedDate == null) GETBoolean(true) else null

    /**
     * Adds HttpLoggingInterceptor at BASIC level, which logs the request and response lines but
     * not headers or bodies.
     */
    private fun addLoggingInterceptor(builder: OkHttpClient.Builder) {
        val interceptor = HttpLoggingInterceptor().apply {
            level = HttpLoggingInterceptor.Level.BASIC
        }
        builder.addInterceptor(interceptor)
    }

    companion object {
        /**
         * Readable everywhere but assignable only inside the companion.
         */
        var KEY_TAG = "NetworkService"
            private set
        const val CONNECT_TIMEOUT_DURATION = 180L // secs
        const val READ_TIMEOUT_DURATION = 120L // secs
        const val WRITE_TIMEOUT_DURATION = 300L // secs
        const val WRITE_SHORT_TIMEOUT_DURATION = 180L // secs
        const val TIMEOUT_COEF = 1.1
    }
}
