/*
 * Keeps the sign-in in a private preferences file: login writes the token and the Gson-serialized
 * user together, logout removes both, and the getters read them back, giving null when a key is
 * absent.
 */
package com.elrilix.whitelabel.util

import android.content.Context

import com.elrilix.whitelabel.model.User
import com.google.gson.Gson

/** The signed-in account: its token and user (with the client), kept across restarts. */
class AccountManager(context: Context, private val gson: Gson) {
    private val prefs = context.getSharedPreferences("account", Context.MODE_PRIVATE)

    /**
     * Only the user key is checked, not the token.
     */
    val hasUser: Boolean
        get() = prefs.contains(KEY_USER)

    fun getToken(): String? = prefs.getString(KEY_TOKEN, null)

    fun getUser(): User? = prefs.getString(KEY_USER, null)?.let { gson.fromJson(it, User::class.java) }

    fun login(token: String, user: User) {
        prefs.edit().putString(KEY_TOKEN, token).putString(KEY_USER, gson.toJson(user)).apply()
    }

    fun logout() {
        prefs.edit().remove(KEY_TOKEN).remove(KEY_USER).apply()
    }

    companion object {
        private const val KEY_TOKEN = "token"
        private const val KEY_USER = "user"
    }
}
