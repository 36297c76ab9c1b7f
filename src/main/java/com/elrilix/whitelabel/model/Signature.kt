/*
 * Signatures and sketches share one shape. Each points to its uploaded image by server id and to
 * its owner by an enum type stored by name, and carries its own row id.
 */
package com.elrilix.whitelabel.model

enum class SignatureOwnerType { OBSERVATION, REPORT_FIELD, TOOLBOX_TALK }

enum class SketchOwnerType { REPORT_FIELD }

class Signature(
        var id: Long? = null,
        var _id: Long? = null,
        var name: String? = null,
        var externalImageId: Long? = null,
        var isDeleted: Boolean = false,
        var metadata: MutableMap<String, MetaInfo>? = null,
        var ownerType: SignatureOwnerType? = null,
        var ownerId: Long? = null,
        var image: Image? = null) {
    /**
     * A getter with no backing field, so neither ObjectMapping's reflection nor Gson sees it as a
     * column or a key.
     */
    val isDeletedFlag: Boolean
        get() = isDeleted
}

class Sketch(
        var id: Long? = null,
        var _id: Long? = null,
        var name: String? = null,
        var externalImageId: Long? = null,
        var isDeleted: Boolean = false,
        var metadata: MutableMap<String, MetaInfo>? = null,
        var ownerType: SketchOwnerType? = null,
        var ownerId: Long? = null,
        var image: Image? = null) {
    val isDeletedFlag: Boolean
        get() = isDeleted
}
