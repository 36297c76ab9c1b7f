package com.elrilix.whitelabel.synchelper

/** The upload side of the sync, held by the fetch side; this part of the app sends nothing yet. */
class SyncHelper
