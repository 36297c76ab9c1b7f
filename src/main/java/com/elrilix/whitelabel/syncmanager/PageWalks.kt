package com.elrilix.whitelabel.syncmanager

import com.elrilix.whitelabel.db.AppProjectTable
import com.elrilix.whitelabel.db.QuestionTable
import com.elrilix.whitelabel.extensions.getBlocking
import com.elrilix.whitelabel.model.AppProject
import com.elrilix.whitelabel.model.Cabinet
import com.elrilix.whitelabel.model.CabinetFile
import com.elrilix.whitelabel.model.Category
import com.elrilix.whitelabel.model.ClientAppQuestion
import com.elrilix.whitelabel.model.Employee
import com.elrilix.whitelabel.model.Form
import com.elrilix.whitelabel.model.InternalUser
import com.elrilix.whitelabel.model.Issue
import com.elrilix.whitelabel.model.MinimalProject
import com.elrilix.whitelabel.model.PagedList
import com.elrilix.whitelabel.model.Procedure
import com.elrilix.whitelabel.model.ProcessFlow
import com.elrilix.whitelabel.model.Project
import com.elrilix.whitelabel.model.Question
import com.elrilix.whitelabel.model.Report
import com.elrilix.whitelabel.model.ToolboxTopic
import kotlin.reflect.KClass
import rx.Observable
import rx.functions.Func1

/**
 * Walks every page of one list call, from page 1, asking for what changed after the newest local
 * row, and writes each page. Pages are reported under [cls] where one is given.
 */
open class PageWalk<N, R>(val manager: FetchDataManager, val cls: KClass<*>?,
                          private val request: (N?, Int) -> Observable<PagedList<R>>) : Func1<N?, Observable<Unit>> {

    /**
     * Subclasses override this to collect rows instead of writing them, or to write with other
     * rules.
     */
    protected open fun write(page: PagedList<R>): Observable<PagedList<R>> = manager.dbWritePage(page)

    /**
     * newest is fixed for the whole walk, so rows written by earlier pages never move the
     * updated_since of later pages.
     */
    override fun call(newest: N?): Observable<Unit> = manager.service.getAllPages { number ->
        request(newest, number).flatMap { page ->
            cls?.let { manager.onPageLoaded(it, number) }
            // The write's Observable replaces the fetched one; an error from the write propagates
            // through flatMap and ends the walk.
            write(page)
        }
    }
}

class ProcedureFlatMap(m: FetchDataManager, cls: KClass<*>) : PageWalk<Procedure, Procedure>(m, cls,
        { newest, page -> m.service.getProcedures(page, newest?.updatedAt) })

class ProcessFlowFlatMap(m: FetchDataManager, cls: KClass<*>) : PageWalk<ProcessFlow, ProcessFlow>(m, cls,
        { newest, page -> m.service.getProcessFlows(page, newest?.updatedAt) })

/**
 * Local rows are Project, but the server returns MinimalProject pages; only the cutoff comes from
 * Project.
 */
class ProjectFlatMap(m: FetchDataManager, cls: KClass<*>) : PageWalk<Project, MinimalProject>(m, cls,
        { newest, page -> m.service.getProjects(page, newest?.updatedAt) })

/** After the projects: the app's projects, newer than the newest stored one. */
class ProjectListFlatMap(private val m: FetchDataManager) : Func1<Unit, Observable<Unit>> {
    // The newest app project is read with a blocking query each time call runs, after the previous
    // step has finished.
    override fun call(previous: Unit): Observable<Unit> = PageWalk<AppProject, AppProject>(m, null,
            { newest, page -> m.service.getAppProjects(page, newest?.updatedAt) })
            .call(m.db.getBlocking(AppProject::class.java, AppProjectTable.NEWEST_QUERY))
}

class CategoryFlatMap(m: FetchDataManager, cls: KClass<*>) : PageWalk<Category, Category>(m, cls,
        { newest, page -> m.service.getCategories(page, newest?.updatedAt) })

/** After the categories: the client's own categories, in full. */
class CategoryListFlatMap(m: FetchDataManager) : PageWalk<Unit, Category>(m, null,
        { _, page -> m.service.getCustomCategories(page) })

class CabinetFlatMap(m: FetchDataManager, cls: KClass<*>) : PageWalk<Cabinet, Cabinet>(m, cls,
        { newest, page -> m.service.getCabinets(page, newest?.updatedAt) })

class FileFlatMap(m: FetchDataManager, cls: KClass<*>) : PageWalk<CabinetFile, CabinetFile>(m, cls,
        { newest, page -> m.service.getCabinetFiles(page, newest?.updatedAt) })

class EmployeeFlatMap(m: FetchDataManager, cls: KClass<*>) : PageWalk<Employee, Employee>(m, cls,
        { newest, page -> m.service.getEmployees(page, newest?.updatedAt) })

class InternalUserFlatMap(m: FetchDataManager, cls: KClass<*>) : PageWalk<InternalUser, InternalUser>(m, cls,
        { newest, page -> m.service.getUsers(page, newest?.updatedAt) })

class IssueFlatMap(m: FetchDataManager, cls: KClass<*>) : PageWalk<Issue, Issue>(m, cls,
        { newest, page -> m.service.getIssues(page, newest?.updatedAt) })

class ToolboxTopicFlatMap(m: FetchDataManager, cls: KClass<*>) : PageWalk<ToolboxTopic, ToolboxTopic>(m, cls,
        { newest, page -> m.service.getToolboxTopics(page, newest?.updatedAt) })

/** Forms are collected into [forms]; the caller writes them when the walk is done. */
class FormFlatMap(m: FetchDataManager, cls: KClass<*>, private val forms: MutableList<Form>) : PageWalk<Form, Form>(m, cls,
        { newest, page -> m.service.getForms(page, newest?.updatedAt) }) {
    // Rows are only collected; the page passes on unchanged and nothing reaches the database here.
    override fun write(page: PagedList<Form>): Observable<PagedList<Form>> = Observable.just(page.also { forms.addAll(it.results) })
}

/** Reports are written keeping the local visible flag. */
class ReportFlatMap(m: FetchDataManager, cls: KClass<*>) : PageWalk<Report, Report>(m, cls,
        { newest, page -> m.service.getReports(page, newest?.updatedAt) }) {
    override fun write(page: PagedList<Report>): Observable<PagedList<Report>> = manager.dbWriteReportPage(page)
}

/** The user's own questions ([my]), collected into [questions]; the caller writes them. */
class QuestionFlatMap(m: FetchDataManager, cls: KClass<*>, my: Boolean?, private val questions: MutableList<Question>)
    : PageWalk<Question, Question>(m, cls, { newest, page -> m.service.getQuestions(page, newest?.updatedAt, my) }) {
    // As with forms, the rows are collected, not written.
    override fun write(page: PagedList<Question>): Observable<PagedList<Question>> = Observable.just(page.also { questions.addAll(it.results) })
}

/**
 * The questions of the user's client for this app, collected into [questions]. The newest question
 * is read when the chain is built, before the chain writes any.
 */
class QuestionClientFlatMap(private val m: FetchDataManager, private val initial: Boolean,
                            private val questions: MutableList<Question>) : Func1<Unit, Observable<Unit>> {
    /**
     * Read at construction, so the cutoff is the newest question before this chain writes any;
     * building this object later would change it.
     */
    private val newest = m.db.getBlocking(Question::class.java, QuestionTable.NEWEST_QUERY)

    /**
     * A new walk on every call; its newest type is Question even though the pages hold
     * ClientAppQuestion links.
     */
    override fun call(previous: Unit): Observable<Unit> = object : PageWalk<Question, ClientAppQuestion>(m, null,
            { newest, page -> m.service.getClientAppQuestions(page, newest?.updatedAt, initial) }) {
        // Links without a question are dropped, so a page of N links may add fewer than N
        // questions.
        override fun write(page: PagedList<ClientAppQuestion>): Observable<PagedList<ClientAppQuestion>> =
                Observable.just(page.also { questions.addAll(it.results.mapNotNull { link -> link.question }) })
    }.call(newest)
}

/** Last, the global questions, written page by page, newer than the newest question before the chain. */
class QuestionFinalFlatMap(private val m: FetchDataManager, private val cls: KClass<*>) : Func1<Unit, Observable<Unit>> {
    /**
     * Read at construction, like in QuestionClientFlatMap, so questions the chain stores before
     * this step don't raise the cutoff.
     */
    private val newest = m.db.getBlocking(Question::class.java, QuestionTable.NEWEST_QUERY)

    /**
     * Pages are reported under cls, unlike the client walk, which passes null.
     */
    override fun call(previous: Unit): Observable<Unit> = PageWalk<Question, Question>(m, cls,
            { newest, page -> m.service.getGlobalQuestions(page, newest?.updatedAt) }).call(newest)
}
