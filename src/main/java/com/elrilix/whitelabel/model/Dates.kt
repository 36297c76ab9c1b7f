package com.elrilix.whitelabel.model

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/** Dates as the server writes them: ISO-8601 in UTC with milliseconds. */
object ISO8601Date {
    const val PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"

    fun format(time: Long): String? = formatter(PATTERN).format(time)

    fun parse(text: String): java.util.Date = formatter(PATTERN).parse(text)!!
}

/** A day without a time, in UTC; a null time gives null. */
object DateOnlyDate {
    /**
     * Time 0 gives "1970-01-01".
     */
    fun format(time: Long?): String? = time?.let { formatter("yyyy-MM-dd").format(it) }
}

/**
 * A new formatter is made per call, since SimpleDateFormat is not thread-safe. 'Z' in the pattern
 * is literal, so UTC is set here.
 */
private fun formatter(pattern: String) = SimpleDateFormat(pattern, Locale.US).apply {
    timeZone = TimeZone.getTimeZone("UTC")
}
