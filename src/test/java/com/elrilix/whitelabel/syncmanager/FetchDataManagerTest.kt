/*
 * Drives FetchDataManager through a SyncFixture whose server answers each list path with the
 * canned JSON in rows. The fixture records every request and can reply with an error code. Each
 * test then reads the database to check what was stored and which local ids the child rows point
 * at. The tests cover the first run with bundled data, the Config switches, and the answer,
 * observation, report and toolbox families. They also cover local changes a fetch must keep, and
 * the fetch state through errors, the interval, lost connectivity and a 401 sign-out.
 */
package com.elrilix.whitelabel.syncmanager

import com.elrilix.whitelabel.db.*
import com.elrilix.whitelabel.extensions.getBlocking
import com.elrilix.whitelabel.extensions.getListBlocking
import com.elrilix.whitelabel.extensions.putListBlocking
import com.elrilix.whitelabel.model.*
import com.elrilix.whitelabel.syncmanager.SyncFixture.Companion.T1
import com.elrilix.whitelabel.syncmanager.SyncFixture.Companion.T2
import com.elrilix.whitelabel.util.Config
import com.pushtorefresh.storio.sqlite.queries.Query
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rx.Observable

@RunWith(RobolectricTestRunner::class)
class FetchDataManagerTest {
    /**
     * The fixture provides db, manager, syncManager and accountManager. Its rows map a path to the
     * JSON list served for it, errors map a path to a status code, and awaitFetches waits for the
     * running fetches.
     */
    private val f = SyncFixture()

    /**
     * Returns every row of a table, with no selection.
     */
    private fun <T> all(cls: Class<T>, table: String) = f.db.getListBlocking(cls, Query.builder().table(table).build())

    @Test
    fun firstRunWritesBundledDataOnceThenFetchesEveryList() {
        // Eleven plain lists each get one row with id 100 plus its index, so safety topics get 100
        // and categories get 110.
        val simple = listOf("api/safety_topics/", "api/procedures/", "api/process_flows/", "api/projects/", "api/app_projects/",
                "api/cabinets/", "api/cabinet_files/", "api/employees/", "api/users/", "api/issues/", "api/categories/")
        simple.forEachIndexed { i, path -> f.rows[path] = """[{"id":${100 + i},"updated_at":"$T1"}]""" }
        // Keys with a query part give the answer for that variant of a list: custom categories,
        // global questions, and the client app questions on their own path.
        f.rows["api/categories/?custom"] = """[{"id":200}]"""
        f.rows["api/questions/"] = """[{"id":300,"updated_at":"$T1"}]"""
        f.rows["api/client_app_questions/"] = """[{"id":1,"question":{"id":301}}]"""
        f.rows["api/questions/?global"] = """[{"id":302,"updated_at":"$T2"}]"""

        // The first call starts the run, which loads the bundled data before any list is fetched.
        f.manager.fetchData()
        f.manager.fetchData() // during the asset load: nothing
        f.awaitFetches()

        // the bundled questions and categories once, then the remote ones
        assertEquals(listOf(1L, 2L, 300L, 301L, 302L), all(Question::class.java, QuestionTable.TABLE_NAME).map { it.id }.sortedBy { it })
        // Categories 1 and 2 are bundled, 110 comes from the plain list and 200 from the custom
        // variant.
        assertEquals(listOf(1L, 2L, 110L, 200L), all(Category::class.java, CategoryTable.TABLE_NAME).map { it.id }.sortedBy { it })
        // initial: not only my questions, and the client questions since the newest bundled one
        assertNull(f.requested("api/questions/").first().requestUrl!!.queryParameter("my"))
        assertEquals("2026-01-01T00:00:00.000Z", f.requested("api/client_app_questions/").single().requestUrl!!.queryParameter("updated_since"))
        // The first ten paths, in order, each fill one table with ids 100 to 109. The id is read
        // by reflection from the declared field of each class.
        listOf(SafetyTopic::class.java to SafetyTopicTable.TABLE_NAME, Procedure::class.java to ProcedureTable.TABLE_NAME,
                ProcessFlow::class.java to ProcessFlowTable.TABLE_NAME, Project::class.java to ProjectTable.TABLE_NAME,
                AppProject::class.java to AppProjectTable.TABLE_NAME, Cabinet::class.java to CabinetTable.TABLE_NAME,
                CabinetFile::class.java to FileTable.TABLE_NAME, Employee::class.java to EmployeeTable.TABLE_NAME,
                InternalUser::class.java to InternalUserTable.TABLE_NAME, Issue::class.java to IssueTable.TABLE_NAME
        ).forEachIndexed { i, (cls, table) -> assertEquals(table, listOf(100L + i), all(cls, table).map { (it as Any).javaClass.getDeclaredField("id").apply { isAccessible = true }.get(it) }) }
        // No list failed.
        assertTrue(f.manager.fetchesWithErrors.value.isEmpty())

        // the next run is not initial: my questions only, and the interval keeps the rest
        f.requests.clear()
        // force runs the fetch even though the interval has not passed.
        f.manager.fetchIssues(force = true)
        f.awaitFetches()
        // Only the issues list is requested.
        assertEquals(listOf("/api/issues/"), f.requests.map { it.requestUrl!!.encodedPath })
        // updated_since now carries T1, matching the updated_at of the issue stored by the first
        // run.
        assertEquals(T1, f.requests.single().requestUrl!!.queryParameter("updated_since"))
    }

    @Test
    fun configSwitchesLeaveTheirListsOut() {
        // All five Config switches are off.
        val off = SyncFixture(Config(false, false, false, false, false))
        off.fetchAll()
        val paths = off.requests.map { it.requestUrl!!.encodedPath.removePrefix("/api/") }.toSet()
        // Exactly these twelve paths are requested. Questions, categories, procedures, cabinets
        // and observations, among others, are absent.
        assertEquals(setOf("projects/", "app_projects/", "answers/", "forms/", "report_fields/", "reports/", "employees/",
                "lessons/", "toolbox_topics/", "toolbox_talks/", "users/", "issues/"), paths)
    }

    @Test
    fun observationsWithSignaturesImagesAndNotes() {
        // One observation with a signature that has its own image, and one note.
        f.rows["api/observations/"] = """[{"id":1,"updated_at":"$T1","project":{"id":1},"category":{"id":1},
            "signatures":[{"id":5,"image":{"id":50}}],"observation_notes":[{"id":6}]}]"""
        f.fetchAll()
        val observation = f.db.getBlocking(Observation::class.java, ObservationTable.NEWEST_QUERY)!!
        val signature = all(Signature::class.java, SignatureTable.TABLE_NAME).single()
        // The signature belongs to the observation's local _id, not to its server id.
        assertEquals(SignatureOwnerType.OBSERVATION to observation._id, signature.ownerType to signature.ownerId)
        val image = f.db.getBlocking(Image::class.java, ImageTable.externalIdQuery(50))!!
        // The signature's image is owned by the signature row.
        assertEquals(ImageOwnerType.SIGNATURE to signature._id, image.ownerType to image.ownerId)
        val note = all(ObservationNote::class.java, ObservationNoteTable.TABLE_NAME).single()
        // The note keeps the observation's local _id in answerId and server id 1 in
        // externalObservationId.
        assertEquals(observation._id to 1L, note.answerId to note.externalObservationId)
    }

    @Test
    fun answersAssignedAnswersAndCompletedAnswersWithTheirChildRows() {
        // Answer 1 carries one row of each child kind. Answer 9 is bare and has the later time.
        f.rows["api/answers/"] = """[{"id":1,"updated_at":"$T1","notes":[{"id":7}],"corrective_actions":[{"id":8}],
            "photos":[{"id":60,"url":"u"}],"internal_assignes":[{"user":3}],
            "external_assignes":[{"external_contact":{"id":4,"email":"x@y.z"}}]},{"id":9,"updated_at":"$T2"}]"""
        // Among the assigned answers, 12 shares external contact 4 with answer 1, 11 is newer by
        // date, and the last one has no id.
        f.rows["api/answers/?assigned_to"] = """[{"id":12,"updated_at":"$T1","external_assignes":[{"external_contact":{"id":4,"email":"x@y.z"}}]},
            {"id":11,"updated_at":"$T2"},{"updated_at":"$T2"}]"""
        f.rows["api/answers/?completed"] = """[{"id":20,"updated_at":"$T1","notes":[{"id":21}]}]"""
        // stored before: the photo's local file and the assignee row
        f.db.putListBlocking(listOf(Image(id = 60, filename = "/files/60.jpg")))
        // A pre-stored assignee for answer 1 and user 3 lets the test see that the fetch updates
        // this row rather than adding one.
        val stored = InAssignee2Answer(answerId = 1, user = 3).also { f.db.putListBlocking(listOf(it)) }
        f.fetchAll()

        val answer = f.db.getBlocking(Answer::class.java, AnswerTable.externalIdOptionalQuery(1))!!
        val note = all(Note::class.java, NoteTable.TABLE_NAME).single()
        assertEquals(answer._id to 1L, note.answerId to note.externalAnswerId)
        assertEquals(answer._id, all(CorrectiveAction::class.java, CorrectiveActionTable.TABLE_NAME).single().answerId)
        val photo = f.db.getBlocking(Image::class.java, ImageTable.externalIdQuery(60))!!
        // The fetched photo keeps the stored local filename while taking its owner from the
        // answer.
        assertEquals(listOf("/files/60.jpg", ImageOwnerType.ANSWER, answer._id), listOf(photo.filename, photo.ownerType, photo.ownerId))
        val assignee = all(InAssignee2Answer::class.java, InAssignee2AnswerTable.TABLE_NAME).single()
        // This is still the pre-stored row, now linked to the answer's local _id.
        assertEquals(listOf(stored._id, answer._id), listOf(assignee._id, assignee.localAnswerId))
        val exAssignee = all(ExAssignee2Answer::class.java, ExAssignee2AnswerTable.TABLE_NAME).single { it.answerId == 1L }
        assertEquals(listOf(1L, answer._id, 4L), listOf(exAssignee.answerId, exAssignee.localAnswerId, exAssignee.userId))
        // Contact 4 arrives twice but is stored once.
        assertEquals("x@y.z", all(ExternalUser::class.java, ExternalUserTable.TABLE_NAME).single().email)
        // the newest answer by date, the highest assigned answer by id
        assertEquals(9L, f.syncManager.sharedPrefs.getLong("latest_answer", 0))
        // 12 wins over 11 even though 11 is newer, and the row without an id does not count.
        assertEquals(12L, f.syncManager.sharedPrefs.getLong("latest_assigned_answer", 0))

        // The numbers of StartPage become the page, year and month query parameters of an answers
        // request.
        Observable.just(StartPage(1, 2026, 11)).flatMap(AnswersPageLoader(f.manager, Answer::class)).toBlocking().single()
        val request = f.requested("api/answers/").last().requestUrl!!
        assertEquals(listOf("2026", "11", "1"), listOf(request.queryParameter("year"), request.queryParameter("month"), request.queryParameter("page")))
        val completed = f.db.getBlocking(Answer::class.java, AnswerTable.externalIdOptionalQuery(20))!!
        // The completed answer's note points at that answer's local _id.
        assertEquals(completed._id, all(Note::class.java, NoteTable.TABLE_NAME).single { it.id == 21L }.answerId)

        // a later sync updates the stored external assignees instead of adding them again
        f.syncManager.sharedPrefs.edit().clear().commit()
        f.manager.fetchAnswers()
        f.manager.fetchAnswerAssigned()
        f.awaitFetches()
        // There is still one external assignee row per answer, for 1 and 12.
        assertEquals(listOf(1L, 12L), all(ExAssignee2Answer::class.java, ExAssignee2AnswerTable.TABLE_NAME).map { it.answerId }.sortedBy { it })
    }

    @Test
    fun formsReportFieldsAndReportsKeepLocalChanges() {
        f.rows["api/forms/"] = """[{"id":1,"updated_at":"$T1"}]"""
        f.rows["api/report_fields/"] = """[{"id":1,"updated_at":"$T2","text":"server"},{"id":2,"updated_at":"$T2",
            "signatures":[{"id":11,"image":{"id":70}}],"sketches":[{"id":12,"image":{"id":71}}],"photos":[{"id":72}],
            "map_snapshot":{"id":73},"multi_answers":[{"multi_answer_id":5}]},{"id":3,"updated_at":"$T2","text":"server"}]"""
        f.rows["api/reports/"] = """[{"id":1,"updated_at":"$T1","visible":true}]"""
        // Local state before the fetch: field 1 has unsent text and is marked dirty, field 3 is
        // clean but older than the server's copy, and report 1 is hidden.
        f.db.putListBlocking(listOf(ReportField(id = 1, text = "dirty", dirtyAt = Date(), updatedAt = Date(0)),
                ReportField(id = 3, text = "older", updatedAt = Date(0)), Report(id = 1, visible = false)))
        f.fetchAll()

        // Only the one form row is stored.
        assertEquals(1, all(Form::class.java, FormTable.TABLE_NAME).size)
        // the three walks share Report::class: none starts at a page another recorded
        assertEquals(setOf("1"), (f.requested("api/report_fields/") + f.requested("api/reports/")).map { it.requestUrl!!.queryParameter("page") }.toSet())
        val fields = f.db.getListBlocking(ReportField::class.java, ReportFieldTable.externalIdsQuery(listOf(1, 2, 3))).associateBy { it.id }
        // The dirty field keeps its local text, while the clean one takes the server's text.
        assertEquals(listOf("dirty", "server"), listOf(fields[1]!!.text, fields[3]!!.text))
        val field = fields[2]!!
        val signature = all(Signature::class.java, SignatureTable.TABLE_NAME).single()
        val sketch = all(Sketch::class.java, SketchTable.TABLE_NAME).single()
        // The signature and the sketch both belong to field 2's local _id.
        assertEquals(listOf(SignatureOwnerType.REPORT_FIELD, field._id, SketchOwnerType.REPORT_FIELD, field._id),
                listOf(signature.ownerType, signature.ownerId, sketch.ownerType, sketch.ownerId))
        val owners = all(Image::class.java, ImageTable.TABLE_NAME).associate { it.id to (it.ownerType to it.ownerId) }
        // Each image is owned by its parent. Signature and sketch images belong to those rows, and
        // the photo and map snapshot belong to the field itself.
        assertEquals(mapOf(70L to (ImageOwnerType.SIGNATURE to signature._id), 71L to (ImageOwnerType.SKETCH to sketch._id),
                72L to (ImageOwnerType.REPORT_FIELD to field._id), 73L to (ImageOwnerType.MAP_SNAPSHOT to field._id)), owners)
        val multiAnswer = all(ReportField2MultiAnswer::class.java, ReportField2MultiAnswerTable.TABLE_NAME).single()
        // The row holds server field id 2, its local _id and multi answer 5.
        assertEquals(listOf(2L, field._id, 5L), listOf(multiAnswer.reportFieldId, multiAnswer.localReportFieldId, multiAnswer.multiAnswerId))
        // The report stays hidden even though the server sent visible true.
        assertEquals(false, f.db.getBlocking(Report::class.java, ReportTable.externalIdQuery(1))!!.visible)
    }

    @Test
    fun lessonsAndToolboxTalksWithTheirChildRows() {
        // A lesson with one image, one topic, and a talk with a note, a photo and a signature that
        // has its own image.
        f.rows["api/lessons/"] = """[{"id":1,"updated_at":"$T1","images":[{"id":80}]}]"""
        f.rows["api/toolbox_topics/"] = """[{"id":1,"updated_at":"$T1"}]"""
        f.rows["api/toolbox_talks/"] = """[{"id":1,"updated_at":"$T1","notes":[{"id":14}],"photos":[{"id":81}],
            "signatures":[{"id":15,"image":{"id":82}}]}]"""
        f.fetchAll()

        val lesson = f.db.getBlocking(Lesson::class.java, LessonTable.NEWEST_QUERY)!!
        val talk = f.db.getBlocking(ToolboxTalk::class.java, ToolboxTalkTable.NEWEST_QUERY)!!
        assertEquals(1, all(ToolboxTopic::class.java, ToolboxTopicTable.TABLE_NAME).size)
        val note = all(ToolboxNote::class.java, ToolboxNoteTable.TABLE_NAME).single()
        // The toolbox note stores the talk's local _id in answerId, beside server id 1.
        assertEquals(talk._id to 1L, note.answerId to note.externalAnswerId)
        val signature = all(Signature::class.java, SignatureTable.TABLE_NAME).single()
        assertEquals(SignatureOwnerType.TOOLBOX_TALK to talk._id, signature.ownerType to signature.ownerId)
        val owners = all(Image::class.java, ImageTable.TABLE_NAME).associate { it.id to (it.ownerType to it.ownerId) }
        // Image 82 belongs to the signature, not to the talk.
        assertEquals(mapOf(80L to (ImageOwnerType.LESSON to lesson._id), 81L to (ImageOwnerType.TOOLBOX_TALK to talk._id),
                82L to (ImageOwnerType.SIGNATURE to signature._id)), owners)
    }

    @Test
    fun fetchStateFollowsErrorsIntervalConnectivityAndLogout() {
        f.fetchAll() // everything fetched once: the interval now holds every list back
        f.requests.clear()
        // Without force, nothing is requested.
        f.manager.fetchIssues()
        assertTrue(f.requests.isEmpty())

        // The fixture now answers issues with a 500.
        f.errors["api/issues/"] = 500
        f.manager.fetchIssues(force = true)
        // Issue is marked in progress as soon as the call returns, before any answer arrives.
        assertTrue(Issue::class in f.manager.fetchesInProgress.value)
        f.awaitFetches()
        // The failure leaves Issue in the error set.
        assertEquals(setOf(Issue::class), f.manager.fetchesWithErrors.value)
        f.errors.clear()
        f.manager.fetchIssues(force = true)
        f.awaitFetches()
        // A successful retry clears the error.
        assertTrue(f.manager.fetchesWithErrors.value.isEmpty())

        f.syncManager.connected.value = false
        f.requests.clear()
        // While disconnected, a forced fetch sends nothing and marks nothing in progress.
        f.manager.fetchIssues(force = true)
        assertTrue(f.requests.isEmpty() && f.manager.fetchesInProgress.value.isEmpty())
        f.syncManager.connected.value = true

        // a 401 signs the user out and resets the fetch state
        f.errors["api/issues/"] = 401
        f.manager.fetchIssues(force = true)
        // Polls until the stored user is gone.
        f.await("still signed in") { !f.accountManager.hasUser }
        assertTrue(f.manager.fetchesWithErrors.value.isEmpty() && !f.manager.hasStartedFetches)
        f.manager.fetchData()
        // After sign-out, fetchData starts nothing.
        assertTrue(f.manager.fetchesInProgress.value.isEmpty())
    }
}
