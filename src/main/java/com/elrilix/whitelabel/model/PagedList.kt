package com.elrilix.whitelabel.model

/** One page of a paged server list; a null next is the last page. */
class PagedList<T>(val count: Int, val next: String?, val previous: String?, val results: List<T>)
