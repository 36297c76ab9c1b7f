/*
 * Loads one page of answers from the service, passing the newest stored answer's updatedAt, and
 * stores the page with its child rows. Stages run in order: the page is written, then notes,
 * corrective actions, photos and internal assignees are each linked to their answer and written,
 * and a mapper hands the page to the next stage. Child steps then run, and the newest answer's id
 * is saved to shared preferences.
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
 * With a null newest, null is passed as the updatedAt argument.
 */
internal class AnswersPageFunction(val step: FetchAnswersStep, private val newest: Answer?) : (Int) -> Observable<PagedList<Answer>> {

    override fun invoke(pageNumber: Int): Observable<PagedList<Answer>> = step.manager.service.getAnswers(pageNumber, newest?.updatedAt)
            .flatMap { pagedList ->
                step.manager.onPageLoaded(step.cls, pageNumber)
                // The page is written before any child, so the answers are stored before the child
                // stages below read their _id values.
                step.manager.dbWritePage(pagedList)
            }
            .flatMap { pagedList -> step.manager.db.putListAsObservable(pagedList.results.flatMap { answer ->
                answer.notes.map { note ->
                    note.answerId = answer._id
                    // Each note gets both the local _id and the server id of its answer.
                    note.externalAnswerId = answer.id
                    note
                }
            }).map(NotesMapper(pagedList)) }
            .flatMap { pagedList -> step.manager.db.putListAsObservable(pagedList.results.flatMap { answer ->
                answer.correctiveActions.map { action ->
                    action.answerId = answer._id
                    // Actions are linked the same way as notes.
                    action.externalAnswerId = answer.id
                    action
                }
            }).map(CorrectiveActionsMapper(pagedList)) }
            .flatMap { pagedList -> step.manager.db.putListAsObservable(pagedList.results.flatMap { answer ->
                answer.photos.map { image ->
                    step.manager.setImageFilenameIfExist(image)
                    // Photos are tied to their answer only through owner type plus local _id.
                    image.ownerType = ImageOwnerType.ANSWER
                    image.ownerId = answer._id
                    image
                }
            }).map(PhotosMapper(pagedList)) }
            .flatMap { pagedList ->
                val answerIds = pagedList.results.filter { it.id != null }.map { it.id!! }
                // This read blocks the thread that emits the page.
                val internalAssigneesFromDb = step.manager.db.getListBlocking(InAssignee2Answer::class.java, InAssignee2AnswerTable.answerQuery(emptyList(), answerIds))
                step.manager.db.putListAsObservable(pagedList.results.flatMap { answer ->
                    answer.internalAssignes.map { inAssigneeToAnswer ->
                        // Reuse the local row id of an already stored assignee for the same answer and user
                        internalAssigneesFromDb.firstOrNull {
                            it.answerId == answer.id && it.user == inAssigneeToAnswer.user }?.let { inAssigneeToAnswer._id = it._id }
                        // answerId holds the server id and localAnswerId the local _id.
                        inAssigneeToAnswer.answerId = answer.id
                        inAssigneeToAnswer.localAnswerId = answer._id
                        inAssigneeToAnswer
                    }
                }).map(InternalAssigneesMapper(pagedList))
            }
            .flatMap(ChildStepFlatMap(this))
            .doOnNext {
                // On an empty page firstOrNull gives null, so -1 is stored as the last answer id.
                it.results.sortedWith(NewestFirstComparator()).firstOrNull().apply {
                    step.manager.sharedPrefs.edit().putLong(step.keyLastAnswer, this?.id ?: -1L).apply()
                }
            }
}
