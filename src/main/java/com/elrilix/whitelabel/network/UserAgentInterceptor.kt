package com.elrilix.whitelabel.network

import com.elrilix.whitelabel.BuildConfig

import okhttp3.Interceptor
import okhttp3.Response

/** Names the app and its version in every request, e.g. "WhiteLabel/1.6.3". */
class UserAgentInterceptor(appName: String) : Interceptor {
    private val userAgent = "$appName/${BuildConfig.VERSION_NAME}"

    override fun intercept(chain: Interceptor.Chain): Response {
        // header() replaces any User-Agent already set, so each request carries exactly one.
        return chain.proceed(chain.request().newBuilder().header("User-Agent", userAgent).build())
    }
}
