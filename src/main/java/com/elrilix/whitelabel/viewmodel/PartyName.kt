package com.elrilix.whitelabel.viewmodel

/** A party named in a batch report. */
class PartyName(var name: String? = null)
