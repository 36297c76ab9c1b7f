package com.elrilix.whitelabel.syncmanager

import com.elrilix.whitelabel.model.Answer
import com.elrilix.whitelabel.model.Lesson
import com.elrilix.whitelabel.model.Observation
import com.elrilix.whitelabel.model.PagedList
import com.elrilix.whitelabel.model.ReportField
import com.elrilix.whitelabel.model.ToolboxTalk
import kotlin.reflect.KClass
import rx.Observable
import rx.functions.Func1

/** Walks every page of one fetch through the page function made for the newest local row. */
abstract class FetchStep<T>(val manager: FetchDataManager, val cls: KClass<*>) : Func1<T?, Observable<Unit>> {
    /**
     * Called once per walk with the newest local row or null; every page of that walk uses the
     * returned function.
     */
    abstract fun pageFunction(newest: T?): (Int) -> Observable<PagedList<T>>

    /**
     * getAllPages drives the page numbers; the step only supplies how to fetch one page.
     */
    override fun call(newest: T?): Observable<Unit> = manager.service.getAllPages(pageFunction(newest))
}

class LessonsFetchStep(manager: FetchDataManager, cls: KClass<*>) : FetchStep<Lesson>(manager, cls) {
    override fun pageFunction(newest: Lesson?): (Int) -> Observable<PagedList<Lesson>> = LessonPageFetcher(this, newest)
}

class ReportFieldsFetchStep(manager: FetchDataManager, cls: KClass<*>) : FetchStep<ReportField>(manager, cls) {
    override fun pageFunction(newest: ReportField?): (Int) -> Observable<PagedList<ReportField>> = ReportFieldPageFetcher(this, newest)
}

class FetchObservationsStep(manager: FetchDataManager, cls: KClass<*>) : FetchStep<Observation>(manager, cls) {
    override fun pageFunction(newest: Observation?): (Int) -> Observable<PagedList<Observation>> = FetchObservationsPageFunction(this, newest)
}

class FetchToolboxTalksStep(manager: FetchDataManager, cls: KClass<*>) : FetchStep<ToolboxTalk>(manager, cls) {
    override fun pageFunction(newest: ToolboxTalk?): (Int) -> Observable<PagedList<ToolboxTalk>> = FetchToolboxTalksPageFunction(this, newest)
}

/** The user's answers; the newest answer id of each page is kept under [keyLastAnswer]. */
class FetchAnswersStep(manager: FetchDataManager, cls: KClass<*>, val keyLastAnswer: String) : FetchStep<Answer>(manager, cls) {
    override fun pageFunction(newest: Answer?): (Int) -> Observable<PagedList<Answer>> = AnswersPageFunction(this, newest)
}

/** The answers assigned to the user; the highest answer id of each page is kept under [keyLastAnswer]. */
class AssignedPageLoader(manager: FetchDataManager, cls: KClass<*>, val keyLastAnswer: String) : FetchStep<Answer>(manager, cls) {
    override fun pageFunction(newest: Answer?): (Int) -> Observable<PagedList<Answer>> = FetchAssignedPageFunction(this, newest)
}

/** Where a walk of completed answers starts: a page of one year and month (1 to 12). */
class StartPage(val page: Int, val year: Int, val month: Int)

/** Loads the completed answers of the start page's year and month, page after page, with their child rows. */
class AnswersPageLoader(val manager: FetchDataManager, val cls: KClass<*>) : Func1<StartPage, Observable<Unit>> {
    override fun call(start: StartPage): Observable<Unit> {
        // One function serves every page; only the page number changes, while year and month stay
        // those of the start.
        val function = FetchAnswersPageFunction(this, null)
        // The walk begins at start.page rather than 1; for example, StartPage(3, y, m) asks for
        // pages 3, 4, ... of that month.
        return manager.service.getAllPages(start.page) { page -> function(StartPage(page, start.year, start.month), page) }
    }
}
