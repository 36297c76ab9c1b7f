/*
 * Fetches one page of completed answers for a month and stores it along with its notes, corrective
 * actions, photos, internal assignees and external assignees. Each step is a flatMap that waits
 * for the previous write to emit. Each step maps its result back to the page, so the next step
 * receives PagedList<Answer> again. Child rows are linked through a._id and a.id, read only after
 * the page write has emitted.
 */
package com.elrilix.whitelabel.syncmanager

import com.elrilix.whitelabel.db.InAssignee2AnswerTable
import com.elrilix.whitelabel.extensions.getListBlocking
import com.elrilix.whitelabel.extensions.putListAsObservable
import com.elrilix.whitelabel.model.Answer
import com.elrilix.whitelabel.model.ImageOwnerType
import com.elrilix.whitelabel.model.InAssignee2Answer
import com.elrilix.whitelabel.model.PagedList
import rx.Observable

/**
 * Paging comes from startPage; pageNumber is used only to report progress.
 */
class FetchAnswersPageFunction(val loader: AnswersPageLoader, val newest: Answer?) : Function2<StartPage, Int, Observable<PagedList<Answer>>> {
    override fun invoke(startPage: StartPage, pageNumber: Int): Observable<PagedList<Answer>> {
        // The request is built from startPage's page, year and month fields.
        return loader.manager.service.getTimeframeCompletedAnswers(startPage.page, startPage.year, startPage.month).flatMap{ list ->
            loader.manager.onPageLoaded(loader.cls, pageNumber)
            // The answers are written first, before any child row that points at them.
            loader.manager.dbWritePage(list)
        }.flatMap { list:PagedList<Answer> -> // persist notes
            loader.manager.db.putListAsObservable(list.results.flatMap { a ->
                a.notes.forEach { n ->
                    n.answerId = a._id
                    // Each note keeps both the local and the server answer id.
                    n.externalAnswerId = a.id
                }
                a.notes
            }).map(NotesSavedMapper(list))
        }.flatMap { list: PagedList<Answer> -> // persist CorrectiveActions
            loader.manager.db.putListAsObservable(list.results.flatMap { a ->
                a.correctiveActions.forEach { ca ->
                    ca.answerId = a._id
                    ca.externalAnswerId = a.id
                }
                a.correctiveActions
            }).map(CorrectiveActionsSavedMapper(list))
        }.flatMap { list: PagedList<Answer> -> // persist Photos
            loader.manager.db.putListAsObservable(list.results.flatMap { a ->
                a.photos.forEach({
                    // Runs before the owner fields are set, for every photo of the answer.
                    loader.manager.setImageFilenameIfExist(it)
                    it.ownerType = ImageOwnerType.ANSWER
                    // The owner is the answer's local _id, paired with the ANSWER owner type.
                    it.ownerId = a._id
                })
                a.photos
            }).map(PhotosSavedMapper(list))
        }.flatMap { list: PagedList<Answer> -> // persist InAssignees
            val externalAnswerIds = list.results
                    .filter { it.id != null } // answers without an id are skipped
                    .map({ a -> a.id!! })
            val localAnswerIds = emptyList<Long>()
            // Stored internal-assignee rows for the page's server answer ids, read blocking inside
            // the stream.
            val allInAssignee2Answers = loader.manager.db.getListBlocking(InAssignee2Answer::class.java, InAssignee2AnswerTable.answerQuery(localAnswerIds, externalAnswerIds))
            loader.manager.db.putListAsObservable(list.results.flatMap { a ->
                a.internalAssignes.forEach { ia ->
                    allInAssignee2Answers.firstOrNull { it.answerId== a.id && it.user == ia.user }?.let {
                        ia._id = it._id // reuse the local _id of the already stored row
                    }
                    // Set after the _id lookup, so rows that match keep their ids and gain the
                    // current answer ids.
                    ia.answerId = a.id
                    ia.localAnswerId = a._id
                }
                a.internalAssignes
            }).map(AnswersInternalAssigneesMapper(list))

        }.flatMap(AnswersExternalContactsMapper(this))
    }
}
