package com.elrilix.whitelabel.syncmanager

import android.content.Context
import android.content.SharedPreferences
import android.database.sqlite.SQLiteOpenHelper
import android.net.ConnectivityManager
import android.net.Network
import com.elrilix.whitelabel.network.NetworkService
import com.elrilix.whitelabel.synchelper.SyncHelper
import com.elrilix.whitelabel.util.AccountManager
import com.elrilix.whitelabel.util.Config
import com.elrilix.whitelabel.util.Variable
import com.google.gson.Gson
import com.pushtorefresh.storio.sqlite.StorIOSQLite
import retrofit2.HttpException

/** Holds what the sync needs, follows the device's connectivity and runs the fetches. */
class SyncManager(
        val context: Context,
        val db: StorIOSQLite,
        val openHelper: SQLiteOpenHelper,
        val service: NetworkService,
        val gson: Gson,
        val sharedPrefs: SharedPreferences,
        val accountManager: AccountManager,
        val config: Config,
        val syncHelper: SyncHelper) {

    private val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * Starts from whether a network is active at construction; the callback below keeps it current
     * from then on.
     */
    val connected = Variable(connectivityManager.activeNetwork != null)

    val fetchDataManager = FetchDataManager(this)

    init {
        // Only the default network is followed, so onAvailable and onLost flip connected as the
        // system's default network comes and goes.
        connectivityManager.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                connected.value = true
            }

            override fun onLost(network: Network) {
                connected.value = false
            }
        })
    }

    /** The server no longer knows the token: the user is signed out. */
    fun handleNetworkError(error: Throwable) {
        // Only a 401 signs out; other HTTP codes and non-HTTP errors leave the account and the
        // fetch state alone.
        if (error is HttpException && error.code() == 401) {
            accountManager.logout()
            // Resets the fetch state: recorded errors are cleared and hasStartedFetches goes back
            // to false.
            fetchDataManager.onLogout()
        }
    }

    companion object {
        /** How long after a successful fetch of a type it is fetched again, in ms. */
        const val MIN_FETCH_INTERVAL = 5 * 60 * 1000L
    }
}
