package com.elrilix.whitelabel.util

/** The white-label switches: which parts of the server this app fetches. */
class Config(
        val hasNews: Boolean = true,
        val hasProcedures: Boolean = true,
        val hasProcessFlows: Boolean = true,
        val hasObservations: Boolean = true,
        val hasFileCabinet: Boolean = true)
