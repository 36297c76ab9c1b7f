/*
 * An observation stored in one row. Project and category default to empty objects and, being
 * nested models, are stored as JSON text, as are questions, signatures, notes and metadata.
 */
package com.elrilix.whitelabel.model

import java.util.Date

class Observation(
        var id: Long? = null,
        var _id: Long? = null,
        var updatedAt: Date? = null,
        var project: Project = Project(),
        var category: Category = Category(),
        var clientObjectKey: String? = null,
        var lat: Double? = null,
        var lng: Double? = null,
        var locationRadius: Double? = null,
        var locationAge: Double? = null,
        var questions: List<Long>? = null,
        var synchronised: Boolean? = null,
        var createdAt: Date? = null,
        var metadata: MutableMap<String, MetaInfo>? = null,
        var signatures: MutableList<Signature> = mutableListOf(),
        var observation_notes: MutableList<ObservationNote>? = null)
