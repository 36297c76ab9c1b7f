/*
 * Names each table and builds the StorIO queries run against it; ObjectMapping and DbOpenHelper
 * create the tables under these names. The where clauses use model field names, because
 * ObjectMapping names every column after its field. newest orders by updatedAt descending and
 * takes one row; since dates are stored as epoch milliseconds, that row is the latest change, and
 * SQLite puts NULL dates last. The other helpers cover whole-table reads, server-id lookups and
 * owner lookups by local or server id.
 */
package com.elrilix.whitelabel.db

import com.pushtorefresh.storio.sqlite.queries.Query

// Table names and the queries the app runs; columns are named after the model's fields.

private fun newest(table: String) = Query.builder().table(table).orderBy("updatedAt DESC").limit(1).build()

private fun all(table: String) = Query.builder().table(table).build()

/**
 * Matches the server id column, not the local `_id`.
 */
private fun byServerId(table: String, id: Long) = Query.builder().table(table).where("id = ?").whereArgs(id).build()

/**
 * One placeholder per id: [3, 5] gives "?,?".
 */
private fun marks(ids: List<Long>) = ids.joinToString(",") { "?" }

/** Rows whose local owner id is in [localIds] or whose server owner id is in [externalIds]. */
private fun byOwner(table: String, localColumn: String, externalColumn: String, localIds: List<Long>, externalIds: List<Long>) =
        Query.builder().table(table)
                .where("$localColumn IN (${marks(localIds)}) OR $externalColumn IN (${marks(externalIds)})")
                .whereArgs(*(localIds + externalIds).toTypedArray())
                .build()

/**
 * Has a name only, which ObjectMapping uses for its table.
 */
object SafetyTopicTable { const val TABLE_NAME = "safety_topics" }

object ProcedureTable { const val TABLE_NAME = "procedures"; val NEWEST_QUERY = newest(TABLE_NAME) }

object ProcessFlowTable { const val TABLE_NAME = "process_flows"; val NEWEST_QUERY = newest(TABLE_NAME) }

/**
 * Shared by Project and MinimalProject, so NEWEST_QUERY sees rows written through either class.
 */
object ProjectTable { const val TABLE_NAME = "projects"; val NEWEST_QUERY = newest(TABLE_NAME) }

object AppProjectTable { const val TABLE_NAME = "app_projects"; val NEWEST_QUERY = newest(TABLE_NAME) }

object CategoryTable { const val TABLE_NAME = "categories"; val NEWEST_QUERY = newest(TABLE_NAME) }

object CabinetTable { const val TABLE_NAME = "cabinets"; val NEWEST_QUERY = newest(TABLE_NAME) }

object FileTable { const val TABLE_NAME = "cabinet_files"; val NEWEST_QUERY = newest(TABLE_NAME) }

object QuestionTable {
    const val TABLE_NAME = "questions"
    val NEWEST_QUERY = newest(TABLE_NAME)
    /**
     * Reads every stored question, unordered.
     */
    val ALL_QUERY = all(TABLE_NAME)
}

object EmployeeTable { const val TABLE_NAME = "employees"; val NEWEST_QUERY = newest(TABLE_NAME) }

object InternalUserTable { const val TABLE_NAME = "internal_users"; val NEWEST_QUERY = newest(TABLE_NAME) }

object FormTable { const val TABLE_NAME = "forms"; val NEWEST_QUERY = newest(TABLE_NAME) }

object IssueTable { const val TABLE_NAME = "issues"; val NEWEST_QUERY = newest(TABLE_NAME) }

object ToolboxTopicTable { const val TABLE_NAME = "toolbox_topics"; val NEWEST_QUERY = newest(TABLE_NAME) }

object ToolboxTalkTable { const val TABLE_NAME = "toolbox_talks"; val NEWEST_QUERY = newest(TABLE_NAME) }

object LessonTable { const val TABLE_NAME = "lessons"; val NEWEST_QUERY = newest(TABLE_NAME) }

object ObservationTable { const val TABLE_NAME = "observations"; val NEWEST_QUERY = newest(TABLE_NAME) }

object AnswerTable {
    const val TABLE_NAME = "answers"

    /** The answer with server id [id]; -1, meaning none stored yet, finds nothing. */
    fun externalIdOptionalQuery(id: Long) = byServerId(TABLE_NAME, id)
}

object ReportTable {
    const val TABLE_NAME = "reports"
    val NEWEST_QUERY = newest(TABLE_NAME)
    fun externalIdQuery(id: Long) = byServerId(TABLE_NAME, id)
}

object ReportFieldTable {
    const val TABLE_NAME = "report_fields"
    val NEWEST_QUERY = newest(TABLE_NAME)
    /**
     * Placeholders and arguments come from the same list, so they pair up in order: ids [8, 9]
     * give id IN (?,?) with 8 and 9.
     */
    fun externalIdsQuery(ids: List<Long>) = Query.builder().table(TABLE_NAME)
            .where("id IN (${marks(ids)})").whereArgs(*ids.toTypedArray()).build()
}

object ImageTable {
    const val TABLE_NAME = "images"
    fun externalIdQuery(id: Long) = byServerId(TABLE_NAME, id)
}

object NoteTable { const val TABLE_NAME = "notes" }

object ToolboxNoteTable { const val TABLE_NAME = "toolbox_notes" }

object ObservationNoteTable { const val TABLE_NAME = "observation_notes" }

object CorrectiveActionTable { const val TABLE_NAME = "corrective_actions" }

object SignatureTable { const val TABLE_NAME = "signatures" }

object SketchTable { const val TABLE_NAME = "sketches" }

object ExternalUserTable { const val TABLE_NAME = "external_users"; val ALL_QUERY = all(TABLE_NAME) }

object InAssignee2AnswerTable {
    const val TABLE_NAME = "internal_assignees"
    /**
     * localAnswerId holds the answer's local row id and answerId its server id. A row matches on
     * either: localIds [4] and externalIds [10, 11] give localAnswerId IN (?) OR answerId IN (?,?)
     * with arguments 4, 10, 11.
     */
    fun answerQuery(localIds: List<Long>, externalIds: List<Long>) =
            byOwner(TABLE_NAME, "localAnswerId", "answerId", localIds, externalIds)
}

object ExAssignee2AnswerTable {
    const val TABLE_NAME = "external_assignees"
    /**
     * Same owner lookup as InAssignee2AnswerTable, over the external assignee rows.
     */
    fun answerQuery(localIds: List<Long>, externalIds: List<Long>) =
            byOwner(TABLE_NAME, "localAnswerId", "answerId", localIds, externalIds)
}

object ReportField2MultiAnswerTable {
    const val TABLE_NAME = "report_field_multi_answers"
    /**
     * Owners here are report fields: localReportFieldId is the field's local row id and
     * reportFieldId its server id.
     */
    fun reportFieldQuery(localIds: List<Long>, externalIds: List<Long>) =
            byOwner(TABLE_NAME, "localReportFieldId", "reportFieldId", localIds, externalIds)
}
