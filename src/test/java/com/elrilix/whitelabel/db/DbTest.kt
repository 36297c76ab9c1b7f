/*
 * Writes model objects into SQLite through StorIO with the test extensions and reads them back
 * with the table query helpers. It checks the stored values, the local _id and how a server id
 * maps to a row. JUnit builds a new instance for each test method, so each test gets a new helper
 * and StorIO.
 */
package com.elrilix.whitelabel.db

import com.elrilix.whitelabel.extensions.getBlocking
import com.elrilix.whitelabel.extensions.getListBlocking
import com.elrilix.whitelabel.extensions.getOneAsObservable
import com.elrilix.whitelabel.extensions.putListBlocking
import com.elrilix.whitelabel.model.Answer
import com.elrilix.whitelabel.model.Category
import com.elrilix.whitelabel.model.ExAssignee2Answer
import com.elrilix.whitelabel.model.ExternalUser
import com.elrilix.whitelabel.model.Image
import com.elrilix.whitelabel.model.ImageOwnerType
import com.elrilix.whitelabel.model.InAssignee2Answer
import com.elrilix.whitelabel.model.MetaInfo
import com.elrilix.whitelabel.model.MinimalProject
import com.elrilix.whitelabel.model.Note
import com.elrilix.whitelabel.model.Project
import com.elrilix.whitelabel.model.Report
import com.elrilix.whitelabel.model.ReportField
import com.elrilix.whitelabel.model.ReportField2MultiAnswer
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DbTest {
    private val helper = DbOpenHelper(RuntimeEnvironment.getApplication(), null)
    private val db = helper.createStorIO()

    @Test
    fun putKeepsLocalIdAndUpdatesTheRowOfTheSameServerId() {
        // Nested fields matter here: the metadata map, the notes and the external assignees must
        // all survive the round trip, as the asserts below check.
        val answer = Answer(id = 7, updatedAt = Date(1000), answer = "yes", severity = 2, lat = 1.5,
                metadata = mutableMapOf("k" to MetaInfo("v")), notes = mutableListOf(Note(id = 3)),
                externalAssignes = mutableListOf(ExAssignee2Answer(externalContact = ExternalUser(email = "a@b.c"))))
        db.putListBlocking(listOf(answer))
        // put writes the local _id back onto the object passed in.
        assertNotNull(answer._id)

        // The non-null assertion fails the test if no row carries server id 7.
        val read = db.getBlocking(Answer::class.java, AnswerTable.externalIdOptionalQuery(7))!!
        assertEquals(answer._id, read._id)
        assertEquals("yes", read.answer)
        assertEquals(2, read.severity)
        assertEquals(1.5, read.lat!!, 0.0)
        assertEquals(Date(1000), read.updatedAt)
        assertEquals("v", read.metadata!!["k"]!!.value)
        assertEquals(3L, read.notes.single().id)
        assertEquals("a@b.c", read.externalAssignes.single().externalContact!!.email)

        // a fresh object from the server with the same id updates the stored row
        val again = Answer(id = 7, answer = "no")
        // The new object also takes over the stored row's _id, and single() below proves that no
        // second row was inserted.
        db.putListBlocking(listOf(again))
        assertEquals(answer._id, again._id)
        val rows = db.getListBlocking(Answer::class.java, com.pushtorefresh.storio.sqlite.queries.Query.builder().table(AnswerTable.TABLE_NAME).build())
        assertEquals("no", rows.single().answer)

        // enums and flags
        val image = Image(id = 4, isVisible = false, ownerType = ImageOwnerType.SKETCH)
        db.putListBlocking(listOf(image))
        // ownerType reads back as the same enum constant and the false flag as false, while
        // isDeleted, never set, stays null rather than false.
        val readImage = db.getBlocking(Image::class.java, ImageTable.externalIdQuery(4))!!
        assertEquals(ImageOwnerType.SKETCH, readImage.ownerType)
        assertEquals(false, readImage.isVisible)
        assertNull(readImage.isDeleted)
    }

    @Test
    fun queriesFindTheRowsTheirNamesSay() {
        // Rows go in as MinimalProject and come out as Project. Project 3 has no date, and
        // NEWEST_QUERY picks id 2 because 9000 is later than 5000.
        db.putListBlocking(listOf(MinimalProject().apply { id = 1; updatedAt = Date(5000) },
                MinimalProject().apply { id = 2; updatedAt = Date(9000) }, MinimalProject().apply { id = 3 }))
        assertEquals(2L, db.getBlocking(Project::class.java, ProjectTable.NEWEST_QUERY)!!.id)

        db.putListBlocking(listOf(Answer(id = 1)))
        // -1 matches no server id, so the optional query gives null.
        assertNull(db.getBlocking(Answer::class.java, AnswerTable.externalIdOptionalQuery(-1)))

        db.putListBlocking(listOf(Report(id = 10), Report(id = 11)))
        assertEquals(11L, db.getBlocking(Report::class.java, ReportTable.externalIdQuery(11))!!.id)

        db.putListBlocking(listOf(ReportField(id = 20), ReportField(id = 21), ReportField(id = 22)))
        // Id 99 has no row and drops out, and the result holds 20 and 22 in that order.
        assertEquals(listOf(20L, 22L), db.getListBlocking(ReportField::class.java, ReportFieldTable.externalIdsQuery(listOf(20, 22, 99))).map { it.id })
        // An empty id list gives no rows.
        assertEquals(0, db.getListBlocking(ReportField::class.java, ReportFieldTable.externalIdsQuery(emptyList())).size)

        db.putListBlocking(listOf(InAssignee2Answer(answerId = 100, localAnswerId = 1), InAssignee2Answer(answerId = 200, localAnswerId = 2),
                InAssignee2Answer(answerId = 300, localAnswerId = 3)))
        // The first list holds local answer ids and the second server answer ids. Local 3 picks
        // the row with answer 300, server 100 picks answer 100, and the row with 200 matches
        // neither.
        assertEquals(listOf(100L, 300L), db.getListBlocking(InAssignee2Answer::class.java, InAssignee2AnswerTable.answerQuery(listOf(3), listOf(100))).map { it.answerId })
        db.putListBlocking(listOf(ExAssignee2Answer(answerId = 100, localAnswerId = 1)))
        // An empty local list does not stop the server id from matching.
        assertEquals(1, db.getListBlocking(ExAssignee2Answer::class.java, ExAssignee2AnswerTable.answerQuery(emptyList(), listOf(100))).size)
        db.putListBlocking(listOf(ReportField2MultiAnswer(reportFieldId = 20, localReportFieldId = 5)))
        // Likewise, a match is found with only a local report field id given.
        assertEquals(1, db.getListBlocking(ReportField2MultiAnswer::class.java, ReportField2MultiAnswerTable.reportFieldQuery(listOf(5), emptyList())).size)
    }

    @Test
    fun mappedContentValuesInsertedByHandReadBack() {
        // Maps a Category to ContentValues with its put resolver and inserts them by plain SQL,
        // outside StorIO's put path.
        val values = ObjectMapping.CATEGORY.putResolver.mapToContentValues(Category(id = 9, updatedAt = Date(42)), null)
        helper.writableDatabase.insert(CategoryTable.TABLE_NAME, null, values)
        val read = db.getBlocking(Category::class.java, CategoryTable.NEWEST_QUERY)!!
        assertEquals(9L, read.id)
        assertEquals(Date(42), read.updatedAt)
        // The hand-inserted row still reads back with an _id.
        assertNotNull(read._id)
    }

    @Test
    fun getOneAsObservableEmitsOnceAndCompletes() {
        db.putListBlocking(listOf(Category(id = 1, updatedAt = Date(1))))
        // toList collects every emission, so a single element means one item followed by
        // completion.
        val events = db.getOneAsObservable(Category::class.java, CategoryTable.NEWEST_QUERY).toList().toBlocking().single()
        assertEquals(listOf(1L), events.map { it!!.id })
        // With no report stored, it emits a single null rather than nothing.
        assertEquals(listOf(null), db.getOneAsObservable(Report::class.java, ReportTable.NEWEST_QUERY).toList().toBlocking().single())
    }
}
