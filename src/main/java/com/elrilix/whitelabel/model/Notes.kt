package com.elrilix.whitelabel.model

// answerId is the owner's local row id, the external ids are its server id.

class Note(var id: Long? = null, var _id: Long? = null, var answerId: Long? = null, var externalAnswerId: Long? = null)

class ToolboxNote(var id: Long? = null, var _id: Long? = null, var answerId: Long? = null, var externalAnswerId: Long? = null)

/**
 * Here the owner is an observation, and answerId still holds its local row id.
 */
class ObservationNote(var id: Long? = null, var _id: Long? = null, var answerId: Long? = null, var externalObservationId: Long? = null)

class CorrectiveAction(var id: Long? = null, var _id: Long? = null, var answerId: Long? = null, var externalAnswerId: Long? = null)
