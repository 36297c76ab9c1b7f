/*
 * Wires the app's shared parts once per process. One Gson goes to the account manager, the network
 * service and the sync manager, so all three read and write the server's JSON alike. The account
 * manager is built first because the service takes it. The database helper's StorIO and the
 * service then feed the sync manager, and the fetch starts only after all three fields are set.
 */
package com.elrilix.whitelabel

import android.app.Application
import android.content.Context
import com.elrilix.whitelabel.db.DbOpenHelper
import com.elrilix.whitelabel.model.ISO8601Date
import com.elrilix.whitelabel.network.NetworkService
import com.elrilix.whitelabel.synchelper.SyncHelper
import com.elrilix.whitelabel.syncmanager.SyncManager
import com.elrilix.whitelabel.util.AccountManager
import com.elrilix.whitelabel.util.Config
import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import java.util.Date

/** Builds the app's parts and starts the fetch for a logged-in user. */
class WhiteLabelApplication : Application() {
    lateinit var accountManager: AccountManager
    lateinit var service: NetworkService
    lateinit var syncManager: SyncManager

    override fun onCreate() {
        super.onCreate()
        val gson = createGson()
        accountManager = AccountManager(this, gson)
        service = NetworkService(this, getString(R.string.server_url), emptyList(), gson, accountManager)
        val openHelper = DbOpenHelper(this)
        syncManager = SyncManager(this, openHelper.createStorIO(), openHelper, service, gson,
                getSharedPreferences("sync", Context.MODE_PRIVATE), accountManager, Config(), SyncHelper())
        syncManager.fetchDataManager.fetchData()
    }

    companion object {
        /** The server's JSON: snake_case field names, ISO-8601 dates in UTC. */
        fun createGson(): Gson = GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .registerTypeAdapter(Date::class.java, object : TypeAdapter<Date>() {
                    // nullSafe() wraps this adapter, so a JSON null reads as a null Date and a
                    // null Date writes as null; write and read only ever see real values.
                    override fun write(out: JsonWriter, value: Date) {
                        out.value(ISO8601Date.format(value.time))
                    }

                    // Text that does not match the ISO pattern makes the parse throw, which fails
                    // the whole fromJson call.
                    override fun read(reader: JsonReader): Date = ISO8601Date.parse(reader.nextString())
                }.nullSafe())
                .create()
    }
}
