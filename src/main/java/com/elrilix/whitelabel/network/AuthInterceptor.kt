package com.elrilix.whitelabel.network

import com.elrilix.whitelabel.util.AccountManager

import okhttp3.Interceptor
import okhttp3.Response

/** Signs requests with the stored token, unless the request brings its own Authorization. */
class AuthInterceptor(private val accountManager: AccountManager) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val token = accountManager.getToken()
        // With no stored token the request goes out unsigned, and a header the caller set is never
        // replaced.
        if (token == null || request.header("Authorization") != null) {
            return chain.proceed(request)
        }
        return chain.proceed(request.newBuilder().header("Authorization", "Token $token").build())
    }
}
