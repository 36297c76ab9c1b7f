package com.elrilix.whitelabel.network

import com.elrilix.whitelabel.model.Answer
import com.elrilix.whitelabel.model.ExAssignee2Answer
import com.elrilix.whitelabel.model.Image
import com.elrilix.whitelabel.model.InAssignee2Answer
import com.elrilix.whitelabel.model.Lesson
import com.elrilix.whitelabel.model.MetaInfo
import com.elrilix.whitelabel.model.ToolboxTalk
import com.elrilix.whitelabel.viewmodel.PartyName

import java.util.Date

// Bodies the app sends (and the two small ones it gets back); the app's Gson writes the field
// names in snake_case.

class ForgotUsernameRequest(val email: String)

class ForgotPasswordRequest(val username: String)

/** A boolean query value: Retrofit writes it with toString(), as "true" or "false". */
class GETBoolean(val value: Boolean) {
    override fun toString() = value.toString()
}

/**
 * source goes as the whole Lesson object, nested together with its own images and metadata.
 */
class POSTLesson(
        val appId: Long,
        val source: Lesson,
        val images: List<Image>,
        val metadata: MutableMap<String, MetaInfo>)

/**
 * With the app's Gson, null values are left out of the body rather than sent as null. questions
 * and signatureIds are server ids.
 */
class POSTObservation(
        val projectId: Long?,
        val categoryId: Long,
        val clientId: Long,
        val appId: Long,
        val clientObjectKey: String?,
        val lat: Double?,
        val lng: Double?,
        val locationRadius: Double?,
        val locationAge: Double?,
        val questions: List<Long>,
        val signatureIds: List<Long>,
        val synchronised: Boolean?,
        val createdAt: Date?,
        val metadata: MutableMap<String, MetaInfo>?)

class POSTReport(
        val projectId: Long?,
        val formId: Long?,
        val userId: Long,
        val appId: Long,
        val clientObjectKey: String?,
        val lat: Double?,
        val lng: Double?,
        val locationRadius: Double?,
        val locationAge: Double?,
        val synchronised: Boolean?,
        val createdAt: Date?,
        val metadata: MutableMap<String, MetaInfo>?)

/** A record's sync flag: sent to the status endpoints and echoed back by them. */
class PUTStatus(val synchronised: Boolean)

class POSTBatchReport(
        val observationIds: List<Long>,
        val parties: List<PartyName>,
        val allowPartiesNa: Boolean,
        val appId: Long)

class AnswersRequest(val answers: List<Answer>)

/**
 * internalAssignes goes as nested objects, while notes, corrective actions and images go only as
 * server ids.
 */
class POSTAnswer(
        val id: Long?,
        val answer: String?,
        val severity: Int?,
        val questionId: Long?,
        val setId: String?,
        val observationId: Long?,
        val partyObserved: String?,
        val reference: String?,
        val assignedTo: Long?,
        val internalAssignes: List<InAssignee2Answer>,
        val clientObjectKey: String?,
        val lat: Double?,
        val lng: Double?,
        val locationRadius: Double?,
        val locationAge: Double?,
        val correctiveActionIds: List<Long>,
        val noteIds: List<Long>,
        val imageIds: List<Long>,
        val metadata: MutableMap<String, MetaInfo>?)

class POSTReportField(
        val reportId: Long,
        val fieldId: Long?,
        val text: String?,
        val date: String?,
        val time: String?,
        val imageIds: List<Long>,
        val signatureIds: List<Long>,
        val sketchIds: List<Long>,
        val setId: String?,
        val mapSnapshotId: Long?,
        val metadata: MutableMap<String, MetaInfo>?,
        val chosenAnswer: Long?)

/** The body of both signatures and sketches. */
class POSTSignature(
        val id: Long?,
        val name: String,
        val imageId: Long,
        val isDeleted: Boolean,
        val userId: Long,
        val metadata: MutableMap<String, MetaInfo>?)

/**
 * source carries the talk's own notes, photos and signature lists besides the id lists.
 */
class POSTToolboxTalk(
        val appId: Long,
        val source: ToolboxTalk,
        val imageIds: List<Long>,
        val noteIds: List<Long>,
        val signatureIds: List<Long>,
        val clientId: Long,
        val metadata: MutableMap<String, MetaInfo>)

/** An external assignee sent by ids: the contact goes as its server id, not as a nested object. */
class POSTExternalAssignee2Answer(assignee: ExAssignee2Answer) {
    // The values are copied when the body is built, so later changes to the assignee don't reach
    // it.
    val id = assignee.id
    val answerId = assignee.answerId
    val userId = assignee.userId
    // This is null without a contact, and then it is left out of the JSON.
    val externalContactId = assignee.externalContact?.id
}

class POSTGCMDevice(
        val registrationId: String,
        val name: String?,
        val deviceId: String?,
        val active: Boolean,
        val appId: Long)

/** What the server answers when a device registration is removed. */
class DELETEGCMDevice(val registrationId: String?, val active: Boolean)
