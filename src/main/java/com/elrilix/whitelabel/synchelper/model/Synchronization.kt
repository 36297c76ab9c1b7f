package com.elrilix.whitelabel.synchelper.model

/** A root record whose sync flag is sent to the server: [externalId] is its server id. */
class Synchronization(val type: SynchronizationType, val externalId: Long?, val isDataSynchronizedWithServer: Boolean)
