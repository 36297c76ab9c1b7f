/*
 * A toolbox talk stored in one row, with its notes, photos, signatures and metadata as JSON;
 * POSTToolboxTalk sends it as source.
 */
package com.elrilix.whitelabel.model

import java.util.Date

class ToolboxTalk(
        var id: Long? = null,
        var _id: Long? = null,
        var updatedAt: Date? = null,
        var notes: MutableList<ToolboxNote> = mutableListOf(),
        var photos: MutableList<Image> = mutableListOf(),
        var signatures: MutableList<Signature> = mutableListOf(),
        var metadata: MutableMap<String, MetaInfo>? = null)
