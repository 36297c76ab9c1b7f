/*
 * Declares, for Retrofit to implement, every HTTP call the app makes to its server, each returning
 * an RxJava 1 Observable of the declared response type. Reads are mostly paged GET lists, filtered
 * by query values such as app, user, client and updated_since, plus a few single-record GETs.
 * Writes mostly come in pairs: a POST creates a record at a collection path, and a PUT replaces
 * the record whose id fills {id}, usually with the same request type. Separate PUT .../status/
 * calls send only a record's sync flag. Only getUser has a parameter for the Authorization header.
 */
package com.elrilix.whitelabel.network

import com.elrilix.whitelabel.model.Answer
import com.elrilix.whitelabel.model.AppProject
import com.elrilix.whitelabel.model.BatchReportResponse
import com.elrilix.whitelabel.model.Cabinet
import com.elrilix.whitelabel.model.CabinetFile
import com.elrilix.whitelabel.model.Category
import com.elrilix.whitelabel.model.ClientAppQuestion
import com.elrilix.whitelabel.model.CorrectiveAction
import com.elrilix.whitelabel.model.DeviceRegistrationResponse
import com.elrilix.whitelabel.model.Employee
import com.elrilix.whitelabel.model.ExAssignee2Answer
import com.elrilix.whitelabel.model.ExternalUser
import com.elrilix.whitelabel.model.Form
import com.elrilix.whitelabel.model.Image
import com.elrilix.whitelabel.model.InAssignee2Answer
import com.elrilix.whitelabel.model.InternalUser
import com.elrilix.whitelabel.model.Issue
import com.elrilix.whitelabel.model.Lesson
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

import okhttp3.MultipartBody

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

import rx.Observable

/**
 * The server's REST API. List calls take page, page_size, ordering and updated_since (null leaves
 * a query value out); every path ends in a slash.
 */
interface RetrofitService {
    // auth

    @POST("api/auth/forgot_username/")
    fun forgotUsername(@Body request: ForgotUsernameRequest): Observable<Unit>

    /**
     * The request object is sent as the body. Like the forgot-username call, it takes no
     * Authorization parameter.
     */
    @POST("api/auth/forgot_password/")
    fun forgotPassword(@Body request: ForgotPasswordRequest): Observable<Unit>

    @FormUrlEncoded
    @POST("api/auth/token/")
    fun getToken(@Field("username") username: String, @Field("password") password: String): Observable<TokenResponse>

    /**
     * The string is sent as the whole Authorization header, so the caller must build the full
     * header value.
     */
    @GET("api/auth/user/")
    fun getUser(@Header("Authorization") auth: String): Observable<User>

    // lists

    @GET("api/safety_topics/")
    fun getNews(@Query("app") appId: Long, @Query("active") active: GETBoolean,
                @Query("published") published: GETBoolean): Observable<PagedList<SafetyTopic>>

    /**
     * A null active or updatedSince drops that query. The page, app and ordering values are always
     * sent. Parameter order differs between list calls; here ordering comes before active.
     */
    @GET("api/app_projects/")
    fun getAppProjects(@Query("page") page: Int, @Query("app") appId: Long, @Query("ordering") ordering: String,
                       @Query("active") active: GETBoolean?, @Query("updated_since") updatedSince: String?): Observable<PagedList<AppProject>>

    /**
     * Unlike most lists, this one has no app filter, and it returns MinimalProject rather than a
     * full project.
     */
    @GET("api/projects/")
    fun getProjects(@Query("page") page: Int, @Query("ordering") ordering: String,
                    @Query("active") active: GETBoolean?, @Query("updated_since") updatedSince: String?): Observable<PagedList<MinimalProject>>

    /**
     * This list has no active filter, so inactive categories come back too.
     */
    @GET("api/categories/")
    fun getCategories(@Query("page") page: Int, @Query("ordering") ordering: String, @Query("app") appId: Long,
                      @Query("updated_since") updatedSince: String?): Observable<PagedList<Category>>

    /**
     * This uses the same path as getCategories. There is no updated_since here, so every walk
     * returns the whole matching set. The custom and active values are non-null and always sent.
     */
    @GET("api/categories/")
    fun getCustomCategories(@Query("page") page: Int, @Query("ordering") ordering: String, @Query("app") appId: Long,
                            @Query("custom") custom: GETBoolean, @Query("active") active: GETBoolean): Observable<PagedList<Category>>

    /**
     * This list has the same shape and parameter order as getCabinetFiles and getAppProjects.
     */
    @GET("api/cabinets/")
    fun getCabinets(@Query("page") page: Int, @Query("app") appId: Long, @Query("ordering") ordering: String,
                    @Query("active") active: GETBoolean?, @Query("updated_since") updatedSince: String?): Observable<PagedList<Cabinet>>

    /**
     * A null active leaves that filter out.
     */
    @GET("api/cabinet_files/")
    fun getCabinetFiles(@Query("page") page: Int, @Query("app") appId: Long, @Query("ordering") ordering: String,
                        @Query("active") active: GETBoolean?, @Query("updated_since") updatedSince: String?): Observable<PagedList<CabinetFile>>

    /**
     * Here active comes before ordering, as in getProcessFlows. A positional caller that swaps
     * ordering and updatedSince still compiles, because both are Strings.
     */
    @GET("api/procedures/")
    fun getProcedures(@Query("page") page: Int, @Query("app") appId: Long, @Query("active") active: GETBoolean?,
                      @Query("ordering") ordering: String, @Query("updated_since") updatedSince: String?): Observable<PagedList<Procedure>>

    /**
     * This has the same parameter order as getProcedures.
     */
    @GET("api/process_flows/")
    fun getProcessFlows(@Query("page") page: Int, @Query("app") appId: Long, @Query("active") active: GETBoolean?,
                        @Query("ordering") ordering: String, @Query("updated_since") updatedSince: String?): Observable<PagedList<ProcessFlow>>

    /**
     * A plain Boolean is sent as "true" or "false". A null my leaves the filter out, so my = null
     * asks for questions without that filter.
     */
    @GET("api/questions/")
    fun getQuestions(@Query("app") appId: Long, @Query("page") page: Int, @Query("page_size") pageSize: Int,
                     @Query("ordering") ordering: String, @Query("updated_since") updatedSince: String?,
                     @Query("my") my: Boolean?): Observable<PagedList<Question>>

    /**
     * This uses the same path as getQuestions, but global is non-null, so it is always sent.
     */
    @GET("api/questions/")
    fun getGlobalQuestions(@Query("app") appId: Long, @Query("page") page: Int, @Query("page_size") pageSize: Int,
                           @Query("ordering") ordering: String, @Query("updated_since") updatedSince: String?,
                           @Query("global") global: Boolean): Observable<PagedList<Question>>

    /**
     * Both app and client are required. The rows link questions to a client, so the caller reads
     * the question out of each row.
     */
    @GET("api/client_app_questions/")
    fun getClientAppQuestions(@Query("app") appId: Long, @Query("client") clientId: Long, @Query("page") page: Int,
                              @Query("page_size") pageSize: Int, @Query("ordering") ordering: String,
                              @Query("updated_since") updatedSince: String?): Observable<PagedList<ClientAppQuestion>>

    /**
     * Observations are filtered by app only, not by user.
     */
    @GET("api/observations/")
    fun getObservations(@Query("app") appId: Long, @Query("page") page: Int, @Query("page_size") pageSize: Int,
                        @Query("ordering") ordering: String, @Query("updated_since") updatedSince: String?): Observable<PagedList<Observation>>

    /**
     * Answers are filtered by user, not by app.
     */
    @GET("api/answers/")
    fun getAnswers(@Query("user") userId: Long, @Query("page") page: Int, @Query("page_size") pageSize: Int,
                   @Query("ordering") ordering: String, @Query("updated_since") updatedSince: String?): Observable<PagedList<Answer>>

    /**
     * This uses the same path as getAnswers. There is no updated_since, so the walk is bounded by
     * the completed flag plus the year and month values, all of which are always sent.
     */
    @GET("api/answers/")
    fun getTimeframeCompletedAnswers(@Query("user") userId: Long, @Query("page") page: Int, @Query("page_size") pageSize: Int,
                                     @Query("ordering") ordering: String, @Query("completed") completed: GETBoolean,
                                     @Query("year") year: Int, @Query("month") month: Int): Observable<PagedList<Answer>>

    /**
     * This uses the same path again, but filters by assigned_to with the user's id, plus the app.
     */
    @GET("api/answers/")
    fun getAssignedAnswers(@Query("app") appId: Long, @Query("assigned_to") userId: Long, @Query("page") page: Int,
                           @Query("page_size") pageSize: Int, @Query("ordering") ordering: String,
                           @Query("updated_since") updatedSince: String?): Observable<PagedList<Answer>>

    /**
     * Forms are filtered by app only.
     */
    @GET("api/forms/")
    fun getForms(@Query("app") appId: Long, @Query("page") page: Int, @Query("page_size") pageSize: Int,
                 @Query("ordering") ordering: String, @Query("updated_since") updatedSince: String?): Observable<PagedList<Form>>

    /**
     * Reports are filtered by both app and user.
     */
    @GET("api/reports/")
    fun getReports(@Query("app") appId: Long, @Query("user") userId: Long, @Query("page") page: Int,
                   @Query("page_size") pageSize: Int, @Query("ordering") ordering: String,
                   @Query("updated_since") updatedSince: String?): Observable<PagedList<Report>>

    /**
     * Report fields take the same filters as reports, and list the fields directly rather than
     * through their reports.
     */
    @GET("api/report_fields/")
    fun getReportFields(@Query("app") appId: Long, @Query("user") userId: Long, @Query("page") page: Int,
                        @Query("page_size") pageSize: Int, @Query("ordering") ordering: String,
                        @Query("updated_since") updatedSince: String?): Observable<PagedList<ReportField>>

    /**
     * Issues are filtered by app only.
     */
    @GET("api/issues/")
    fun getIssues(@Query("app") appId: Long, @Query("page") page: Int, @Query("page_size") pageSize: Int,
                  @Query("ordering") ordering: String, @Query("updated_since") updatedSince: String?): Observable<PagedList<Issue>>

    /**
     * No app or user filter is sent for employees.
     */
    @GET("api/employees/")
    fun getEmployees(@Query("page") page: Int, @Query("page_size") pageSize: Int, @Query("ordering") ordering: String,
                     @Query("updated_since") updatedSince: String?): Observable<PagedList<Employee>>

    /**
     * Lessons are filtered by app and user.
     */
    @GET("api/lessons/")
    fun getLessons(@Query("app") appId: Long, @Query("user") userId: Long, @Query("page") page: Int,
                   @Query("page_size") pageSize: Int, @Query("ordering") ordering: String,
                   @Query("updated_since") updatedSince: String?): Observable<PagedList<Lesson>>

    /**
     * Toolbox topics take the same app and user filters as toolbox talks.
     */
    @GET("api/toolbox_topics/")
    fun getToolboxTopics(@Query("app") appId: Long, @Query("user") userId: Long, @Query("page") page: Int,
                         @Query("page_size") pageSize: Int, @Query("ordering") ordering: String,
                         @Query("updated_since") updatedSince: String?): Observable<PagedList<ToolboxTopic>>

    /**
     * Toolbox talks are filtered by app and user.
     */
    @GET("api/toolbox_talks/")
    fun getToolboxTalks(@Query("app") appId: Long, @Query("user") userId: Long, @Query("page") page: Int,
                        @Query("page_size") pageSize: Int, @Query("ordering") ordering: String,
                        @Query("updated_since") updatedSince: String?): Observable<PagedList<ToolboxTalk>>

    /**
     * The external and last_login_days values are always sent. Rows come back as InternalUser
     * whatever external is set to.
     */
    @GET("api/users/")
    fun getUsers(@Query("page") page: Int, @Query("page_size") pageSize: Int, @Query("ordering") ordering: String,
                 @Query("external") external: Boolean, @Query("last_login_days") lastLoginDays: Int,
                 @Query("updated_since") updatedSince: String?): Observable<PagedList<InternalUser>>

    // single records

    @GET("api/answers/{id}/")
    fun getAnswer(@Path("id") id: Long): Observable<Answer>

    /**
     * The id fills the path, so id 42 requests api/observations/42/.
     */
    @GET("api/observations/{id}/")
    fun getObservation(@Path("id") id: Long): Observable<Observation>

    /**
     * The whole link is passed as one query value, which Retrofit percent-encodes.
     */
    @GET("api/deep_links/")
    fun deepLink(@Query("link") link: String): Observable<ExternalFormDeepLink>

    /**
     * This call takes no parameters.
     */
    @GET("api/app_update/")
    fun checkForUpdate(): Observable<UpdateInformation>

    // lessons, observations, reports

    @POST("api/lessons/")
    fun createLesson(@Body request: POSTLesson): Observable<Lesson>

    /**
     * This sends the same request type as createLesson. PUT replaces the lesson stored under id.
     */
    @PUT("api/lessons/{id}/")
    fun updateLesson(@Path("id") id: Long, @Body request: POSTLesson): Observable<Lesson>

    /**
     * The response carries the created observation.
     */
    @POST("api/observations/")
    fun postObservation(@Body request: POSTObservation): Observable<Observation>

    /**
     * This sends the same request type as postObservation.
     */
    @PUT("api/observations/{id}/")
    fun updateObservation(@Path("id") id: Long, @Body request: POSTObservation): Observable<Observation>

    /**
     * The observation id fills the path, so the answers are attached to that observation rather
     * than posted to api/answers/.
     */
    @POST("api/observations/{id}/answers/")
    fun postAnswers(@Path("id") observationId: Long, @Body request: AnswersRequest): Observable<Unit>

    /**
     * Unlike the other creates, this returns a PostResponse rather than the created record.
     */
    @POST("api/reports/")
    fun createReport(@Body request: POSTReport): Observable<PostResponse>

    /**
     * This returns a BatchReportResponse rather than the created reports.
     */
    @POST("api/batch_reports/")
    fun createBatchReport(@Body request: POSTBatchReport): Observable<BatchReportResponse>

    // sync status

    @PUT("api/reports/{id}/status/")
    fun updateReportStatus(@Path("id") id: Long, @Body status: PUTStatus): Observable<PUTStatus>

    /**
     * Every status call sends a PUTStatus and expects one back, at a /status/ path under the
     * record's id.
     */
    @PUT("api/observations/{id}/status/")
    fun updateObservationStatus(@Path("id") id: Long, @Body status: PUTStatus): Observable<PUTStatus>

    /**
     * This sets the sync status of the toolbox talk under id.
     */
    @PUT("api/toolbox_talks/{id}/status/")
    fun updateToolboxTalkStatus(@Path("id") id: Long, @Body status: PUTStatus): Observable<PUTStatus>

    /**
     * This sets the sync status of the lesson under id.
     */
    @PUT("api/lessons/{id}/status/")
    fun updateLessonStatus(@Path("id") id: Long, @Body status: PUTStatus): Observable<PUTStatus>

    /**
     * This sets the sync status of the answer under id.
     */
    @PUT("api/answers/{id}/status/")
    fun updateAnswerStatus(@Path("id") id: Long, @Body status: PUTStatus): Observable<PUTStatus>

    // answers and their children

    @POST("api/answers/")
    fun postAnswer(@Body request: POSTAnswer): Observable<Answer>

    /**
     * This sends the same request type as postAnswer.
     */
    @PUT("api/answers/{id}/")
    fun updateAnswer(@Path("id") id: Long, @Body request: POSTAnswer): Observable<Answer>

    /**
     * The model type itself is both the body and the response.
     */
    @POST("api/notes/")
    fun postNote(@Body note: Note): Observable<Note>

    /**
     * The note's id is passed separately from the note body.
     */
    @PUT("api/notes/{id}/")
    fun updateNote(@Path("id") id: Long, @Body note: Note): Observable<Note>

    /**
     * Toolbox notes have their own path, separate from answer notes.
     */
    @POST("api/toolbox_notes/")
    fun postToolboxNote(@Body note: ToolboxNote): Observable<ToolboxNote>

    /**
     * This replaces the toolbox note under id.
     */
    @PUT("api/toolbox_notes/{id}/")
    fun updateToolboxNote(@Path("id") id: Long, @Body note: ToolboxNote): Observable<ToolboxNote>

    /**
     * Observation notes have their own path, separate from answer notes.
     */
    @POST("api/observation_notes/")
    fun postObservationNote(@Body note: ObservationNote): Observable<ObservationNote>

    /**
     * This replaces the observation note under id.
     */
    @PUT("api/observation_notes/{id}/")
    fun updateObservationNote(@Path("id") id: Long, @Body note: ObservationNote): Observable<ObservationNote>

    /**
     * The model type is both the body and the response.
     */
    @POST("api/corrective_actions/")
    fun postCorrectiveAction(@Body action: CorrectiveAction): Observable<CorrectiveAction>

    /**
     * This replaces the corrective action under id.
     */
    @PUT("api/corrective_actions/{id}/")
    fun updateCorrectiveAction(@Path("id") id: Long, @Body action: CorrectiveAction): Observable<CorrectiveAction>

    /**
     * Internal assignees send and return the same type.
     */
    @POST("api/internal_assignees/")
    fun postInAssignee2Answer(@Body assignee: InAssignee2Answer): Observable<InAssignee2Answer>

    /**
     * This replaces the internal assignee under id.
     */
    @PUT("api/internal_assignees/{id}/")
    fun updateInAssignee2Answer(@Path("id") id: Long, @Body assignee: InAssignee2Answer): Observable<InAssignee2Answer>

    /**
     * Unlike internal assignees, the request type here differs from the returned
     * ExAssignee2Answer.
     */
    @POST("api/external_assignees/")
    fun postExAssignee2Answer(@Body request: POSTExternalAssignee2Answer): Observable<ExAssignee2Answer>

    /**
     * This sends the same request type as postExAssignee2Answer.
     */
    @PUT("api/external_assignees/{id}/")
    fun updateExAssignee2Answer(@Path("id") id: Long, @Body request: POSTExternalAssignee2Answer): Observable<ExAssignee2Answer>

    /**
     * An ExternalUser is both sent and returned.
     */
    @POST("api/external_contacts/")
    fun postExternalContact(@Body contact: ExternalUser): Observable<ExternalUser>

    /**
     * This replaces the external contact under id.
     */
    @PUT("api/external_contacts/{id}/")
    fun updateExternalContact(@Path("id") id: Long, @Body contact: ExternalUser): Observable<ExternalUser>

    // report fields

    @POST("api/report_fields/")
    fun postReportField(@Body request: POSTReportField): Observable<ReportField>

    /**
     * This sends the same request type as postReportField.
     */
    @PUT("api/report_fields/{id}/")
    fun updateReportField(@Path("id") id: Long, @Body request: POSTReportField): Observable<ReportField>

    /**
     * The model type is both the body and the response.
     */
    @POST("api/report_field_multi_answers/")
    fun postReportField2MultiAnswer(@Body multiAnswer: ReportField2MultiAnswer): Observable<ReportField2MultiAnswer>

    /**
     * This replaces the multi-answer under id.
     */
    @PUT("api/report_field_multi_answers/{id}/")
    fun updateReportField2MultiAnswer(@Path("id") id: Long, @Body multiAnswer: ReportField2MultiAnswer): Observable<ReportField2MultiAnswer>

    // signatures and sketches

    @POST("api/signatures/")
    fun postSignature(@Body request: POSTSignature): Observable<Signature>

    /**
     * This sends the same request type as postSignature.
     */
    @PUT("api/signatures/{id}/")
    fun updateSignature(@Path("id") id: Long, @Body request: POSTSignature): Observable<Signature>

    /**
     * Even a delete is typed to return a Signature.
     */
    @DELETE("api/signatures/{id}/")
    fun deleteSignature(@Path("id") id: Long): Observable<Signature>

    /**
     * Sketches are sent with the signature request type, but come back as Sketch.
     */
    @POST("api/sketches/")
    fun postSketch(@Body request: POSTSignature): Observable<Sketch>

    /**
     * This sends the same POSTSignature body as postSketch.
     */
    @PUT("api/sketches/{id}/")
    fun updateSketch(@Path("id") id: Long, @Body request: POSTSignature): Observable<Sketch>

    /**
     * This is typed to return a Sketch.
     */
    @DELETE("api/sketches/{id}/")
    fun deleteSketch(@Path("id") id: Long): Observable<Sketch>

    // toolbox talks

    @POST("api/toolbox_talks/")
    fun postToolboxTalk(@Body request: POSTToolboxTalk): Observable<ToolboxTalk>

    /**
     * This sends the same request type as postToolboxTalk.
     */
    @PUT("api/toolbox_talks/{id}/")
    fun updateToolboxTalk(@Path("id") id: Long, @Body request: POSTToolboxTalk): Observable<ToolboxTalk>

    // images

    @Multipart
    @POST("api/images/")
    fun uploadImage(@Part image: MultipartBody.Part, @Part isVisible: MultipartBody.Part,
                    @Part lat: MultipartBody.Part?, @Part lon: MultipartBody.Part?,
                    @Part locationAge: MultipartBody.Part?, @Part locationRadius: MultipartBody.Part?): Observable<ResponseImage>

    /**
     * This sends no body; the source image's id fills the path, and the response describes the new
     * image.
     */
    @POST("api/images/{id}/copy/")
    fun copyImage(@Path("id") sourceId: Long): Observable<ResponseImage>

    /**
     * An Image is sent, but a ResponseImage comes back.
     */
    @PUT("api/images/{id}/")
    fun updateImage(@Path("id") id: Long, @Body image: Image): Observable<ResponseImage>

    /**
     * This is typed to return a ResponseImage.
     */
    @DELETE("api/images/{id}/")
    fun deleteImage(@Path("id") id: Long): Observable<ResponseImage>

    // push devices

    @POST("api/devices/")
    fun sendDeviceToken(@Body device: POSTGCMDevice): Observable<DeviceRegistrationResponse>

    /**
     * Unlike the other deletes, this is keyed by the String registration id rather than a numeric
     * id, and it returns DELETEGCMDevice.
     */
    @DELETE("api/devices/{registration_id}/")
    fun removeDeviceToken(@Path("registration_id") registrationId: String): Observable<DELETEGCMDevice>
}
