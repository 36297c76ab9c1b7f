package com.elrilix.whitelabel.syncmanager

import com.elrilix.whitelabel.model.Answer
import com.elrilix.whitelabel.model.ExternalUser
import com.elrilix.whitelabel.model.PagedList
import com.elrilix.whitelabel.model.ReportField
import com.elrilix.whitelabel.model.Lesson
import java.util.Date
import rx.Observable
import rx.functions.Action1
import rx.functions.Func1

/** Turns the result of a write of a page's child rows back into the page; the rows were changed in place. */
class PageMapper<T>(private val page: PagedList<T>) : Func1<Any?, PagedList<T>> {
    /**
     * Whatever the write emits, even null, is ignored; downstream always gets this same page
     * object.
     */
    override fun call(written: Any?): PagedList<T> = page
}

/**
 * All these names are the same class; each mapper differs only by the page it holds.
 */
typealias LessonImagesPageMapper = PageMapper<Lesson>
typealias SignaturesPageMapper = PageMapper<ReportField>
typealias SignatureImagesPageMapper = PageMapper<ReportField>
typealias SketchesPageMapper = PageMapper<ReportField>
typealias SketchImagesPageMapper = PageMapper<ReportField>
typealias PhotosPageMapper = PageMapper<ReportField>
typealias MapSnapshotsPageMapper = PageMapper<ReportField>
typealias MultiAnswersPageMapper = PageMapper<ReportField>
typealias NotesMapper = PageMapper<Answer>
typealias CorrectiveActionsMapper = PageMapper<Answer>
typealias PhotosMapper = PageMapper<Answer>
typealias InternalAssigneesMapper = PageMapper<Answer>
typealias NotesSavedMapper = PageMapper<Answer>
typealias CorrectiveActionsSavedMapper = PageMapper<Answer>
typealias PhotosSavedMapper = PageMapper<Answer>
typealias AnswersInternalAssigneesMapper = PageMapper<Answer>
typealias AnswersExternalAssigneesMapper = PageMapper<Answer>
typealias ExternalAssigneesMapper = PageMapper<Answer>

/** Writes the external contacts collected from a page of answers. */
class AnswersExternalContactsSaver(private val mapper: AnswersExternalContactsMapper,
                                   private val contacts: List<ExternalUser>) : Action1<PagedList<Answer>> {
    // Writes the contacts given at construction; the page passed in is not read.
    override fun call(page: PagedList<Answer>) = mapper.function.loader.manager.dbWriteList(contacts)
}

/** Writes the external contacts collected from a page of assigned answers. */
class ExternalContactsSaver(private val mapper: AssignedExternalContactsMapper,
                            private val contacts: List<ExternalUser>) : Action1<PagedList<Answer>> {
    /**
     * Same as AnswersExternalContactsSaver: the page is not read, only the contacts list.
     */
    override fun call(page: PagedList<Answer>) = mapper.function.loader.manager.dbWriteList(contacts)
}

/** The external assignee and contact step of the user's answers, the same as for completed answers. */
internal class ChildStepFlatMap(function: AnswersPageFunction) : Func1<PagedList<Answer>, Observable<PagedList<Answer>>>
by AnswersExternalContactsMapper(FetchAnswersPageFunction(AnswersPageLoader(function.step.manager, function.step.cls), null))

/** Answers by their last change, newest first; answers without one come last. */
class NewestFirstComparator : Comparator<Answer> {
    /**
     * nullsLast with reverse order: updatedAt values t2 > t1 and null sort as t2, t1, null.
     */
    override fun compare(a: Answer, b: Answer): Int = nullsLast(reverseOrder<Date>()).compare(a.updatedAt, b.updatedAt)
}
