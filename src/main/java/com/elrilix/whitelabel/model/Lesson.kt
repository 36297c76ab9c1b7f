/*
 * A lesson stored in one row, with its images and metadata as JSON text; POSTLesson sends it as
 * source.
 */
package com.elrilix.whitelabel.model

import java.util.Date

class Lesson(
        var id: Long? = null,
        var _id: Long? = null,
        var updatedAt: Date? = null,
        var isActive: Boolean = true,
        var isDeleted: Boolean = false,
        var metadata: MutableMap<String, MetaInfo>? = null,
        var images: MutableList<Image> = mutableListOf())
