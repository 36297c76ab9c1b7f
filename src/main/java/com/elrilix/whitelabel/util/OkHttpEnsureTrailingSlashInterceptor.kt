package com.elrilix.whitelabel.util

import okhttp3.Interceptor
import okhttp3.Response

/** Adds a trailing slash to a URL path that lacks one; the query is kept. */
class OkHttpEnsureTrailingSlashInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // encodedPath leaves out the query, so "/api/x?a=1" becomes "/api/x/?a=1".
        val path = request.url.encodedPath
        // Paths that already end in a slash, the root "/" included, pass through unchanged.
        if (path.endsWith("/")) {
            return chain.proceed(request)
        }
        val url = request.url.newBuilder().encodedPath("$path/").build()
        return chain.proceed(request.newBuilder().url(url).build())
    }
}
