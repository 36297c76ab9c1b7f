/*
 * Builds, for one page number, a chain that fetches a page of toolbox talks, reports it to the
 * manager and writes it. It then writes notes, talk photos, signatures and signature images in
 * that order. Every stage maps its database write back to the same page, and the related objects
 * are changed in place on that page. The signature stage sets owner fields before the
 * signature-image stage reads the same objects, so the order of the last two stages matters.
 * Unlike the observation chain, notes are read here without a null check.
 */
package com.elrilix.whitelabel.syncmanager

import com.elrilix.whitelabel.extensions.putListAsObservable
import com.elrilix.whitelabel.model.ImageOwnerType
import com.elrilix.whitelabel.model.PagedList
import com.elrilix.whitelabel.model.SignatureOwnerType
import com.elrilix.whitelabel.model.ToolboxTalk
import rx.Observable

/**
 * Loads one page of toolbox talks changed since [newest], stores it and then stores
 * its notes, photos, signatures and signature images, emitting the page after each step.
 */
internal class FetchToolboxTalksPageFunction(val step: FetchToolboxTalksStep, val newest: ToolboxTalk?) : (Int) -> Observable<PagedList<ToolboxTalk>> {
    /**
     * The service receives null as the updatedAt bound when newest is null; otherwise it receives
     * the newest talk's timestamp.
     */
    override fun invoke(pageNumber: Int): Observable<PagedList<ToolboxTalk>> = step.manager.service.getToolboxTalks(pageNumber, newest?.updatedAt)
                    .flatMap { page ->
                        step.manager.onPageLoaded(step.cls, pageNumber)
                        // onPageLoaded is called before the page is written, and the next stage
                        // takes the page that dbWritePage emits.
                        step.manager.dbWritePage(page)
                    }.flatMap {
                        page ->
                        val notes = page.results
                                .map { talk ->
                                    talk.notes.map {
                                        // A note links to its talk in two ways: answerId is set to
                                        // _id and externalAnswerId is set to id.
                                        it.answerId = talk._id
                                        it.externalAnswerId = talk.id
                                        it
                                    }
                                }
                                .flatMap { it }
                                .toMutableList()
                        // All notes on the page are flattened into one list and written in a
                        // single call. For example, talks with 2 and 0 notes give a list of 2.
                        step.manager.db.putListAsObservable(notes)
                                .map { page }
                    }.flatMap {
                        page ->
                        val photos = page.results
                                .map { talk ->
                                    talk.photos.map {
                                        // setImageFilenameIfExist runs before the owner fields are
                                        // set, so each photo is updated by the manager before it
                                        // is written.
                                        step.manager.setImageFilenameIfExist(it)
                                        it.ownerType = ImageOwnerType.TOOLBOX_TALK
                                        // A talk photo is owned by the talk itself, with
                                        // ImageOwnerType.TOOLBOX_TALK and the talk's _id.
                                        it.ownerId = talk._id
                                        it
                                    }
                                }.flatMap { it }
                                .toMutableList()
                        step.manager.db.putListAsObservable(photos)
                                .map { page }
                    }.flatMap {
                        page ->
                        val signatures = page.results
                                .map { talk ->
                                    talk.signatures.map {
                                        // The signature objects are changed in place, so the
                                        // signature-image stage that follows sees these owner
                                        // values.
                                        it.ownerType = SignatureOwnerType.TOOLBOX_TALK
                                        it.ownerId = talk._id
                                        it
                                    }
                                }.flatMap { it }
                                .toMutableList()
                        step.manager.db.putListAsObservable(signatures)
                                .map { page }
                    }.flatMap {
                        page ->
                        val signaturePhotos = page.results
                                .map {
                                    // Only signatures that have an image produce an entry, so a
                                    // talk with three signatures and one image adds one image.
                                    it.signatures
                                            .filter { it.image != null }
                                            .map {
                                                val image = it.image!!
                                                step.manager.setImageFilenameIfExist(image)
                                                image.ownerType = ImageOwnerType.SIGNATURE
                                                // A signature image is owned by its signature's _id,
                                                // while a talk photo is owned by the talk's _id.
                                                image.ownerId = it._id
                                                image
                                            }
                                }.flatMap { it }
                                .toMutableList()

                        // This is the final write, and the page mapped here is what invoke's
                        // caller receives.
                        step.manager.db.putListAsObservable(signaturePhotos)
                                .map { page }
                    }
}
