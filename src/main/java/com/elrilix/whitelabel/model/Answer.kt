/*
 * Holds the answer to a question and the assignee links that hang off it. These classes are stored
 * by ObjectMapping and read and written by Gson, so each property name is both a column and a JSON
 * key.
 */
package com.elrilix.whitelabel.model

import java.util.Date

/**
 * Its lists and metadata map are stored as JSON text in the answer's own row. externalQuestionId
 * and externalObservationId are server ids, and internalAssignes goes out again in POSTAnswer.
 */
class Answer(
        var id: Long? = null,
        var _id: Long? = null,
        var updatedAt: Date? = null,
        var answer: String? = null,
        var severity: Int? = null,
        var externalQuestionId: Long? = null,
        var setId: String? = null,
        var externalObservationId: Long? = null,
        var partyObserved: String? = null,
        var reference: String? = null,
        var assignedTo: Long? = null,
        var internalAssignes: MutableList<InAssignee2Answer> = mutableListOf(),
        var externalAssignes: MutableList<ExAssignee2Answer> = mutableListOf(),
        var clientObjectKey: String? = null,
        var lat: Double? = null,
        var lng: Double? = null,
        var locationRadius: Double? = null,
        var locationAge: Double? = null,
        var metadata: MutableMap<String, MetaInfo>? = null,
        var notes: MutableList<Note> = mutableListOf(),
        var correctiveActions: MutableList<CorrectiveAction> = mutableListOf(),
        var photos: MutableList<Image> = mutableListOf())

/** The fetch-state key of the answers assigned to the user. */
class AnswerAssignedMe

/** An internal user assigned to an answer: [answerId] is the answer's server id. */
class InAssignee2Answer(
        var id: Long? = null,
        var _id: Long? = null,
        var answerId: Long? = null,
        var localAnswerId: Long? = null,
        var user: Long? = null)

/** An external contact assigned to an answer. */
class ExAssignee2Answer(
        var id: Long? = null,
        var _id: Long? = null,
        var answerId: Long? = null,
        var localAnswerId: Long? = null,
        var userId: Long? = null,
        var externalContact: ExternalUser? = null)

/**
 * Has its own table, and is also nested inside ExAssignee2Answer, where it is stored as JSON.
 */
class ExternalUser(var id: Long? = null, var _id: Long? = null, var email: String? = null)
