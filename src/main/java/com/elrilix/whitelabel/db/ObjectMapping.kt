/*
 * Maps model classes to SQLite rows by reflection for StorIO. Each ObjectMapping reads its class's
 * fields once, derives the CREATE TABLE text from their types, and supplies put, get and delete
 * resolvers that convert field values to and from columns. DbOpenHelper runs createTableSql for
 * each table and registers typeMapping for each class, so a model's fields and its table's columns
 * must stay alike. Puts find rows by local `_id` or server `id` and write the row id back into the
 * object.
 */
package com.elrilix.whitelabel.db

import android.content.ContentValues
import android.database.Cursor
import com.elrilix.whitelabel.WhiteLabelApplication
import com.elrilix.whitelabel.model.*
import com.pushtorefresh.storio.sqlite.SQLiteTypeMapping
import com.pushtorefresh.storio.sqlite.StorIOSQLite
import com.pushtorefresh.storio.sqlite.operations.delete.DefaultDeleteResolver
import com.pushtorefresh.storio.sqlite.operations.get.DefaultGetResolver
import com.pushtorefresh.storio.sqlite.operations.put.PutResolver
import com.pushtorefresh.storio.sqlite.operations.put.PutResult
import com.pushtorefresh.storio.sqlite.queries.DeleteQuery
import com.pushtorefresh.storio.sqlite.queries.InsertQuery
import com.pushtorefresh.storio.sqlite.queries.Query
import com.pushtorefresh.storio.sqlite.queries.UpdateQuery
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.util.Date

/**
 * Stores a model class in its table: one column per field, named after it; numbers, text, flags,
 * dates (epoch milliseconds) and enums (their name) as they are, lists, maps and nested objects as
 * JSON. `_id` is the local row id and `id` the server id.
 */
class ObjectMapping<T : Any>(val cls: Class<T>, val table: String) {
    /**
     * Walks the class and its superclasses up to Object, so MinimalProject gets Project's id, _id
     * and updatedAt. Static fields, such as a companion's, are skipped, and each field is opened
     * for reflective get and set.
     */
    private val fields: List<Field> = generateSequence<Class<*>>(cls) { it.superclass }
            .takeWhile { it != Any::class.java }
            .flatMap { it.declaredFields.asSequence() }
            .filter { !Modifier.isStatic(it.modifiers) }
            .onEach { it.isAccessible = true }
            .toList()
    /**
     * Throws while the mapping is built if the class has no `_id` field, so every mapped class
     * must declare one. It is kept out of columns because the table defines it separately as the
     * primary key.
     */
    private val localId = fields.first { it.name == "_id" }
    private val serverId = fields.firstOrNull { it.name == "id" }
    private val columns = fields - localId

    /**
     * Each field becomes a column typed by sqlType; for Question this gives `_id` plus id INTEGER
     * and updatedAt INTEGER.
     */
    val createTableSql: String
        get() = "CREATE TABLE $table (_id INTEGER PRIMARY KEY AUTOINCREMENT" +
                columns.joinToString("") { ", ${it.name} ${sqlType(it.type)}" } + ")"

    /** A put updates the row of the object's `_id`, else the row of its server id, else inserts. */
    inner class ObjectPutResolver : PutResolver<T>() {
        /**
         * A null rowId leaves `_id` out, so SQLite assigns one on insert. Any value not matched
         * above, such as a list, a map or a nested model, is written as JSON using the field's
         * generic type, so read can restore the element types.
         */
        fun mapToContentValues(obj: T, rowId: Long?) = ContentValues().apply {
            rowId?.let { put("_id", it) }
            columns.forEach { field ->
                when (val value = field.get(obj)) {
                    null -> putNull(field.name)
                    is Long -> put(field.name, value)
                    is Int -> put(field.name, value)
                    is Double -> put(field.name, value)
                    is Boolean -> put(field.name, value)
                    is String -> put(field.name, value)
                    is Date -> put(field.name, value.time)
                    is Enum<*> -> put(field.name, value.name)
                    else -> put(field.name, gson.toJson(value, field.genericType))
                }
            }
        }

        override fun performPut(db: StorIOSQLite, obj: T): PutResult {
            val lowLevel = db.lowLevel()
            // An object that carries `_id` uses it directly. Otherwise its server id is searched
            // in the id column and the first match's `_id` is taken: `_id` null and id 42, with a
            // stored row whose `_id` is 7, gives rowId 7.
            val rowId = localId.get(obj) as Long? ?: serverId?.get(obj)?.let { id ->
                lowLevel.query(Query.builder().table(table).columns("_id").where("id = ?").whereArgs(id).build())
                        .use { if (it.moveToFirst()) it.getLong(0) else null }
            }
            val values = mapToContentValues(obj, rowId)
            // When the update touches no row, as when that `_id` no longer exists, control falls
            // through to the insert, which keeps the `_id` because the values carry it.
            if (rowId != null) {
                val updated = lowLevel.update(UpdateQuery.builder().table(table).where("_id = ?").whereArgs(rowId).build(), values)
                if (updated > 0) {
                    localId.set(obj, rowId)
                    return PutResult.newUpdateResult(updated, table)
                }
            }
            val inserted = lowLevel.insert(InsertQuery.builder().table(table).build(), values)
            // Writing the new row id back lets later puts of the same object update the row
            // instead of inserting again.
            localId.set(obj, inserted)
            return PutResult.newInsertResult(inserted, table)
        }
    }

    val putResolver = ObjectPutResolver()

    val getResolver = object : DefaultGetResolver<T>() {
        // Needs a no-argument constructor, which Kotlin generates when every constructor parameter
        // has a default. A column missing from the cursor (index -1) or holding NULL leaves the
        // constructor's default in place, so Answer.notes stays an empty list.
        override fun mapFromCursor(cursor: Cursor): T = cls.getDeclaredConstructor().newInstance().also { obj ->
            fields.forEach { field ->
                val index = cursor.getColumnIndex(field.name)
                if (index >= 0 && !cursor.isNull(index)) field.set(obj, read(cursor, index, field))
            }
        }
    }

    val typeMapping: SQLiteTypeMapping<T> = SQLiteTypeMapping.builder<T>()
            .putResolver(putResolver)
            .getResolver(getResolver)
            .deleteResolver(object : DefaultDeleteResolver<T>() {
                // Deletes by local `_id` only, so the object must have been put or read first.
                override fun mapToDeleteQuery(obj: T): DeleteQuery =
                        DeleteQuery.builder().table(table).where("_id = ?").whereArgs(localId.get(obj)).build()
            })
            .build()

    /**
     * The field's declared type picks the cursor getter. Boxed and primitive classes are both
     * listed because a non-null Kotlin field, such as Lesson.isActive, compiles to a primitive.
     * Boolean columns hold 0 or 1, and Dates hold epoch milliseconds.
     */
    private fun read(cursor: Cursor, index: Int, field: Field): Any = when (field.type) {
        java.lang.Long::class.java, java.lang.Long.TYPE -> cursor.getLong(index)
        java.lang.Integer::class.java, Integer.TYPE -> cursor.getInt(index)
        java.lang.Double::class.java, java.lang.Double.TYPE -> cursor.getDouble(index)
        java.lang.Boolean::class.java, java.lang.Boolean.TYPE -> cursor.getInt(index) != 0
        String::class.java -> cursor.getString(index)
        Date::class.java -> Date(cursor.getLong(index))
        else -> if (field.type.isEnum) {
            // An enum is matched by its stored name; a name with no matching constant makes first
            // throw.
            field.type.enumConstants.first { (it as Enum<*>).name == cursor.getString(index) }
        } else {
            gson.fromJson(cursor.getString(index), field.genericType)
        }
    }

    /**
     * Must stay in step with mapToContentValues and read: Boolean and Date are stored as integers,
     * while strings, enums and JSON fall to TEXT.
     */
    private fun sqlType(type: Class<*>) = when (type) {
        java.lang.Double::class.java, java.lang.Double.TYPE -> "REAL"
        java.lang.Long::class.java, java.lang.Long.TYPE, java.lang.Integer::class.java, Integer.TYPE,
        java.lang.Boolean::class.java, java.lang.Boolean.TYPE, Date::class.java -> "INTEGER"
        else -> "TEXT"
    }

    companion object {
        /**
         * Built by the same createGson as the application's instance, so JSON columns use
         * snake_case keys and ISO-8601 dates without needing the Application object.
         */
        private val gson = WhiteLabelApplication.createGson()

        val SAFETY_TOPIC = ObjectMapping(SafetyTopic::class.java, SafetyTopicTable.TABLE_NAME)
        val PROCEDURE = ObjectMapping(Procedure::class.java, ProcedureTable.TABLE_NAME)
        val PROCESS_FLOW = ObjectMapping(ProcessFlow::class.java, ProcessFlowTable.TABLE_NAME)
        val PROJECT = ObjectMapping(Project::class.java, ProjectTable.TABLE_NAME)
        /**
         * Uses the projects table like PROJECT; the two write the same columns because
         * MinimalProject adds no fields.
         */
        val MINIMAL_PROJECT = ObjectMapping(MinimalProject::class.java, ProjectTable.TABLE_NAME)
        val APP_PROJECT = ObjectMapping(AppProject::class.java, AppProjectTable.TABLE_NAME)
        val CATEGORY = ObjectMapping(Category::class.java, CategoryTable.TABLE_NAME)
        val CABINET = ObjectMapping(Cabinet::class.java, CabinetTable.TABLE_NAME)
        val CABINET_FILE = ObjectMapping(CabinetFile::class.java, FileTable.TABLE_NAME)
        val QUESTION = ObjectMapping(Question::class.java, QuestionTable.TABLE_NAME)
        val EMPLOYEE = ObjectMapping(Employee::class.java, EmployeeTable.TABLE_NAME)
        val INTERNAL_USER = ObjectMapping(InternalUser::class.java, InternalUserTable.TABLE_NAME)
        val FORM = ObjectMapping(Form::class.java, FormTable.TABLE_NAME)
        val ISSUE = ObjectMapping(Issue::class.java, IssueTable.TABLE_NAME)
        val TOOLBOX_TOPIC = ObjectMapping(ToolboxTopic::class.java, ToolboxTopicTable.TABLE_NAME)
        val TOOLBOX_TALK = ObjectMapping(ToolboxTalk::class.java, ToolboxTalkTable.TABLE_NAME)
        val LESSON = ObjectMapping(Lesson::class.java, LessonTable.TABLE_NAME)
        val OBSERVATION = ObjectMapping(Observation::class.java, ObservationTable.TABLE_NAME)
        val ANSWER = ObjectMapping(Answer::class.java, AnswerTable.TABLE_NAME)
        val REPORT = ObjectMapping(Report::class.java, ReportTable.TABLE_NAME)
        val REPORT_FIELD = ObjectMapping(ReportField::class.java, ReportFieldTable.TABLE_NAME)
        val IMAGE = ObjectMapping(Image::class.java, ImageTable.TABLE_NAME)
        val NOTE = ObjectMapping(Note::class.java, NoteTable.TABLE_NAME)
        val TOOLBOX_NOTE = ObjectMapping(ToolboxNote::class.java, ToolboxNoteTable.TABLE_NAME)
        val OBSERVATION_NOTE = ObjectMapping(ObservationNote::class.java, ObservationNoteTable.TABLE_NAME)
        val CORRECTIVE_ACTION = ObjectMapping(CorrectiveAction::class.java, CorrectiveActionTable.TABLE_NAME)
        val SIGNATURE = ObjectMapping(Signature::class.java, SignatureTable.TABLE_NAME)
        val SKETCH = ObjectMapping(Sketch::class.java, SketchTable.TABLE_NAME)
        val EXTERNAL_USER = ObjectMapping(ExternalUser::class.java, ExternalUserTable.TABLE_NAME)
        val IN_ASSIGNEE = ObjectMapping(InAssignee2Answer::class.java, InAssignee2AnswerTable.TABLE_NAME)
        val EX_ASSIGNEE = ObjectMapping(ExAssignee2Answer::class.java, ExAssignee2AnswerTable.TABLE_NAME)
        val MULTI_ANSWER = ObjectMapping(ReportField2MultiAnswer::class.java, ReportField2MultiAnswerTable.TABLE_NAME)

        /**
         * DbOpenHelper uses this list for both the tables and the type mappings, so a new model
         * needs an entry here. distinctBy in onCreate keeps the first mapping of each table, here
         * PROJECT.
         */
        val ALL = listOf(SAFETY_TOPIC, PROCEDURE, PROCESS_FLOW, PROJECT, MINIMAL_PROJECT, APP_PROJECT, CATEGORY,
                CABINET, CABINET_FILE, QUESTION, EMPLOYEE, INTERNAL_USER, FORM, ISSUE, TOOLBOX_TOPIC, TOOLBOX_TALK,
                LESSON, OBSERVATION, ANSWER, REPORT, REPORT_FIELD, IMAGE, NOTE, TOOLBOX_NOTE, OBSERVATION_NOTE,
                CORRECTIVE_ACTION, SIGNATURE, SKETCH, EXTERNAL_USER, IN_ASSIGNEE, EX_ASSIGNEE, MULTI_ANSWER)
    }
}
