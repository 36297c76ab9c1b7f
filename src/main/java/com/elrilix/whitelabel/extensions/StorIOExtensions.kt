package com.elrilix.whitelabel.extensions

import com.pushtorefresh.storio.sqlite.StorIOSQLite
import com.pushtorefresh.storio.sqlite.operations.put.PutResults
import com.pushtorefresh.storio.sqlite.queries.Query
import rx.Observable
import rx.Subscriber

/** An Observable that runs [block] for each subscriber; an exception in it becomes onError. */
fun <T> observableFromBlock(block: (Subscriber<in T>) -> Unit): Observable<T> = Observable.unsafeCreate { block(it) }

fun <T> StorIOSQLite.getBlocking(cls: Class<T>, query: Query): T? =
        get().`object`(cls).withQuery(query).prepare().executeAsBlocking()

/**
 * The result is an empty list, never null, when nothing matches.
 */
fun <T> StorIOSQLite.getListBlocking(cls: Class<T>, query: Query): List<T> =
        get().listOfObjects(cls).withQuery(query).prepare().executeAsBlocking()

/** Emits the first row of [query], or null, once and completes; later writes do not emit again. */
fun <T> StorIOSQLite.getOneAsObservable(cls: Class<T>, query: Query): Observable<T?> =
        Observable.fromCallable { getBlocking(cls, query) }

/** Puts every object in one transaction; each object keeps its local row id in `_id`. */
fun <T> StorIOSQLite.putListBlocking(list: List<T>): PutResults<T> =
        put().objects(list).prepare().executeAsBlocking()

/**
 * Nothing is written until subscription. The put then runs on the subscribing thread unless a
 * scheduler moves it.
 */
fun <T> StorIOSQLite.putListAsObservable(list: List<T>): Observable<PutResults<T>> =
        Observable.fromCallable { putListBlocking(list) }
