/*
 * Links each answer on a page to its stored external-assignee rows and contacts, then writes all
 * the page's assignees in one put. It first does two blocking reads: the assignee-answer rows for
 * the page's answer ids, and every stored external user. Incoming objects are matched against
 * these in memory so that known rows keep their local _id. The collection's flatMap runs eagerly
 * while the put's argument is built, so the contact list handed to AnswersExternalContactsSaver is
 * already full when the put emits.
 */
package com.elrilix.whitelabel.syncmanager

import com.elrilix.whitelabel.db.ExAssignee2AnswerTable
import com.elrilix.whitelabel.db.ExternalUserTable
import com.elrilix.whitelabel.extensions.getListBlocking
import com.elrilix.whitelabel.extensions.putListAsObservable
import com.elrilix.whitelabel.model.Answer
import com.elrilix.whitelabel.model.ExAssignee2Answer
import com.elrilix.whitelabel.model.ExternalUser
import com.elrilix.whitelabel.model.PagedList
import rx.Observable
import rx.functions.Func1

class AnswersExternalContactsMapper(val function: FetchAnswersPageFunction) : Func1<PagedList<Answer>, Observable<PagedList<Answer>>> {
    override fun call(list: PagedList<Answer>): Observable<PagedList<Answer>> {
        val externalAnswerIds = list.results
                .filter { it.id != null } // answers without an id are skipped
                .map({ a -> a.id!! })
        // No local ids are passed, so rows are looked up only by server answer id, and an answer
        // with a null id can match nothing.
        val localAnswerIds = emptyList<Long>()
        val allExAssignee2Answers = function.loader.manager.db.getListBlocking(ExAssignee2Answer::class.java, ExAssignee2AnswerTable.answerQuery(localAnswerIds, externalAnswerIds))
        // Reads the whole external user table, so contact matching below costs no further queries.
        val allExternalContacts = function.loader.manager.db.getListBlocking(ExternalUser::class.java, ExternalUserTable.ALL_QUERY)
        val externalContactToPersist = ArrayList<ExternalUser>()

        return function.loader.manager.db.putListAsObservable(list.results.flatMap { a ->
            a.externalAssignes.forEach { ea ->
                allExAssignee2Answers.firstOrNull { it.answerId == a.id && it.userId == ea.externalContact?.id }?.let {
                    ea._id = it._id // reuse the local _id of the already stored row
                }
                ea.answerId = a.id
                ea.localAnswerId = a._id
                ea.userId = ea.externalContact?.id
                ea.externalContact?.let {
                    // contains uses equals, so a contact equal to one already collected is not
                    // matched or added a second time.
                    if (!externalContactToPersist.contains(it)) {

                        // The first stored contact whose id or email equals the incoming one lends
                        // its _id.
                        allExternalContacts.firstOrNull { ec -> ec.id == ea.externalContact!!.id || ec.email == ea.externalContact!!.email }?.let {
                            ea.externalContact!!._id = it._id
                        }
                        externalContactToPersist.add(ea.externalContact!!)
                    }
                }
            }
            // Returning each answer's assignee list lets flatMap join them into the single list
            // given to the put.
            a.externalAssignes
        }).map(AnswersExternalAssigneesMapper(list)).doOnNext(AnswersExternalContactsSaver(this, externalContactToPersist))
    }
}
