/*
 * Downloads one numbered page of lessons, reports progress and writes the page to the database
 * before handling its images. Every image of every lesson on the page is tagged with its owning
 * lesson and stored in one batch. The emitted value is that page passed through
 * LessonImagesPageMapper, so each step runs only after the previous database write emits.
 */
package com.elrilix.whitelabel.syncmanager

import com.elrilix.whitelabel.extensions.putListAsObservable
import com.elrilix.whitelabel.model.Image
import com.elrilix.whitelabel.model.ImageOwnerType
import com.elrilix.whitelabel.model.Lesson
import com.elrilix.whitelabel.model.PagedList
import rx.Observable

internal class LessonPageFetcher(private val parent: LessonsFetchStep, private val newest: Lesson?) : (Int) -> Observable<PagedList<Lesson>> {

    /**
     * When newest is null, getLessons gets a null updatedAt instead of the newest lesson's
     * timestamp.
     */
    override fun invoke(pageNumber: Int): Observable<PagedList<Lesson>> =

            parent.manager.service.getLessons(pageNumber, newest?.updatedAt)
                    .flatMap {
                        // report progress
                        parent.manager.onPageLoaded(parent.cls, pageNumber)

                        // save in database
                        parent.manager.dbWritePage(it)
                    }

                    // lesson images
                    .flatMap ({
                        // save lesson images in database
                        val images = it.results.fold(mutableListOf<Image>()) { images, lesson ->
                            lesson.images.forEach {
                                parent.manager.setImageFilenameIfExist(it)
                                it.ownerType = ImageOwnerType.LESSON
                                // Uses the lesson's _id, which must already be set when this runs.
                                it.ownerId = lesson._id
                            }
                            images.addAll(lesson.images)
                            return@fold images
                        }
                        // A page whose lessons have no images stores an empty list, then still
                        // maps the page.
                        parent.manager.db.putListAsObservable(images)

                                // return a page wrapping the images fetched, prepared for further insertion
                                .map(LessonImagesPageMapper(it))
                    })

}
