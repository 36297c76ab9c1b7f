package com.elrilix.whitelabel.model

/** One value of a record's metadata map. */
class MetaInfo(var value: String? = null)
