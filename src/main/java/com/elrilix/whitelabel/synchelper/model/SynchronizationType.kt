/*
 * Kinds of root record, one for each status endpoint in RetrofitService.
 */
package com.elrilix.whitelabel.synchelper.model

enum class SynchronizationType { REPORT, OBSERVATION, TOOLBOX_TALK, LESSON, ANSWER }
