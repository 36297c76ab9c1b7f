package com.elrilix.whitelabel.model

/**
 * Owner types are stored and sent by constant name; renaming a constant makes stored rows with the
 * old name fail to read.
 */
enum class ImageOwnerType { LESSON, SIGNATURE, SKETCH, REPORT_FIELD, MAP_SNAPSHOT, ANSWER, TOOLBOX_TALK }

/** An image: a local file ([filename]) and, once uploaded, its server [id] and [url]. */
class Image(
        var id: Long? = null,
        var _id: Long? = null,
        var filename: String? = null,
        var url: String? = null,
        var lat: Double? = null,
        var lng: Double? = null,
        var isVisible: Boolean? = null,
        var isDeleted: Boolean? = null,
        var locationRadius: Double? = null,
        var locationAge: Double? = null,
        var ownerType: ImageOwnerType? = null,
        var ownerId: Long? = null)

/** What the server answers for an image upload, copy, update or delete. */
class ResponseImage(
        var id: Long? = null,
        var url: String? = null,
        var lat: Double? = null,
        var isVisible: Boolean? = null,
        var isDeleted: Boolean? = null,
        var lng: Double? = null,
        var locationRadius: Double? = null,
        var locationAge: Double? = null)
