/*
 * Holds a filled-in form in three kinds of rows. Each submission is a Report row. Each answered
 * field is a ReportField row keyed by the server ids of its report and field. Each chosen
 * multiple-choice option is a ReportField2MultiAnswer row. ObjectMapping writes their Dates as
 * epoch milliseconds and their lists, images and metadata as JSON.
 */
package com.elrilix.whitelabel.model

import java.util.Date

/**
 * externalProjectId and externalFormId are server ids; synchronised and createdAt go out unchanged
 * in POSTReport.
 */
class Report(
        var id: Long? = null,
        var _id: Long? = null,
        var updatedAt: Date? = null,
        var externalProjectId: Long? = null,
        var externalFormId: Long? = null,
        var clientObjectKey: String? = null,
        var lat: Double? = null,
        var lng: Double? = null,
        var locationRadius: Double? = null,
        var locationAge: Double? = null,
        var synchronised: Boolean? = null,
        var createdAt: Date? = null,
        var metadata: MutableMap<String, MetaInfo>? = null,
        var visible: Boolean? = null)

/** A report's answer to one form field; [dirtyAt] marks a local edit not yet sent. */
class ReportField(
        var id: Long? = null,
        var _id: Long? = null,
        var updatedAt: Date? = null,
        var dirtyAt: Date? = null,
        var externalReportId: Long? = null,
        var externalFieldId: Long? = null,
        var text: String? = null,
        var date: String? = null,
        var time: String? = null,
        var setId: String? = null,
        var metadata: MutableMap<String, MetaInfo>? = null,
        var chosenAnswer: Long? = null,
        var signatures: MutableList<Signature> = mutableListOf(),
        var sketches: List<Sketch>? = null,
        var photos: MutableList<Image> = mutableListOf(),
        var mapSnapshot: Image? = null,
        var multiAnswers: MutableList<ReportField2MultiAnswer>? = null)

/** One chosen answer of a multiple-choice field: [reportFieldId] is the field's server id. */
class ReportField2MultiAnswer(
        var id: Long? = null,
        var _id: Long? = null,
        var reportFieldId: Long? = null,
        var localReportFieldId: Long? = null,
        var multiAnswerId: Long? = null)
