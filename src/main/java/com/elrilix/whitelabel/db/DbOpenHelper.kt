/*
 * Opens the app's SQLite database and builds the StorIO instance over it, both driven by the same
 * ObjectMapping list: onCreate makes the tables and createStorIO registers each model's resolvers.
 * A null name opens an in-memory database.
 */
package com.elrilix.whitelabel.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.pushtorefresh.storio.sqlite.StorIOSQLite
import com.pushtorefresh.storio.sqlite.impl.DefaultStorIOSQLite

/** Creates a table for every stored model. */
class DbOpenHelper(context: Context, name: String? = DATABASE_NAME) : SQLiteOpenHelper(context, name, null, VERSION) {

    override fun onCreate(db: SQLiteDatabase) {
        // PROJECT and MINIMAL_PROJECT share the projects table, so only the first mapping for each
        // table creates it; a second CREATE TABLE on the same name would fail.
        ObjectMapping.ALL.distinctBy { it.table }.forEach { db.execSQL(it.createTableSql) }
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    /** StorIO over this database, knowing every stored model. */
    fun createStorIO(): StorIOSQLite = DefaultStorIOSQLite.builder().sqliteOpenHelper(this).apply {
        ObjectMapping.ALL.forEach { addMapping(this, it) }
    }.build()

    private fun <T : Any> addMapping(builder: DefaultStorIOSQLite.CompleteBuilder, mapping: ObjectMapping<T>) {
        builder.addTypeMapping(mapping.cls, mapping.typeMapping)
    }

    companion object {
        const val DATABASE_NAME = "whitelabel.db"
        const val VERSION = 1
    }
}
