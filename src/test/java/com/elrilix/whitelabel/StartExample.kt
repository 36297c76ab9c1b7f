package com.elrilix.whitelabel

import com.elrilix.whitelabel.db.ObjectMapping
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Starts the app under Robolectric against the server of its setting (stubs/server.py): signs in
 * as the login screen would, fetches, and prints what the app stored. Run by stubs/start.sh, not by
 * the tests.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication() as WhiteLabelApplication
        // Credentials come from the system properties "user" and "password", both "demo" when
        // unset.
        val token = app.service.getToken(System.getProperty("user", "demo"), System.getProperty("password", "demo"))
                .toBlocking().single().token!!
        // The user is read with the new token before login stores both, so the account never holds
        // a token without its user.
        app.accountManager.login(token, app.service.getUser(token).toBlocking().single())

        val manager = app.syncManager.fetchDataManager
        manager.fetchData()
        // fetchData returns before the work ends; poll until nothing is pending or in progress.
        while (manager.fetchesPending.value || manager.fetchesInProgress.value.isNotEmpty()) {
            Thread.sleep(50)
        }

        val database = app.syncManager.openHelper.readableDatabase
        // Several mappings can share a table, so distinct prints each table once.
        ObjectMapping.ALL.map { it.table }.distinct().forEach { table ->
            database.rawQuery("SELECT * FROM $table", null).use { cursor ->
                println("$table: ${cursor.count} rows")
                while (cursor.moveToNext()) {
                    // Null columns are left out of each printed row.
                    println("  " + cursor.columnNames.indices.filter { !cursor.isNull(it) }
                            .joinToString(", ") { "${cursor.getColumnName(it)}=${cursor.getString(it)}" })
                }
            }
        }
        println("fetch errors: ${manager.fetchesWithErrors.value.map { it.simpleName }}")
    }
}
