/*
 * Builds, for one page number, a chain that fetches that page of observations, reports the page to
 * the manager, writes it, and then writes signatures, signature images and notes in that order.
 * Each stage writes to the database and maps the result back to the same page, so each later stage
 * reads page objects that earlier stages have already changed in place.
 */
package com.elrilix.whitelabel.syncmanager

import com.elrilix.whitelabel.extensions.putListAsObservable
import com.elrilix.whitelabel.model.ImageOwnerType
import com.elrilix.whitelabel.model.Observation
import com.elrilix.whitelabel.model.PagedList
import com.elrilix.whitelabel.model.Signature
import com.elrilix.whitelabel.model.SignatureOwnerType
import rx.Observable

/**
 * Loads one page of observations changed since [newest], stores it and then stores
 * its signatures, signature images and notes, emitting the page after each step.
 */
internal class FetchObservationsPageFunction(val step: FetchObservationsStep, val newest: Observation?) : (Int) -> Observable<PagedList<Observation>> {
    /**
     * When newest is null the service receives null as the updatedAt bound; otherwise the newest
     * observation's timestamp is passed with the page number.
     */
    override fun invoke(pageNumber: Int): Observable<PagedList<Observation>> = step.manager.service.getObservations(pageNumber, newest?.updatedAt)
            .flatMap { page ->
                step.manager.onPageLoaded(step.cls, pageNumber)
                // The page callback runs before the write, and every later stage receives the page
                // that dbWritePage emits.
                step.manager.dbWritePage(page)
            }.flatMap { page ->
                val signatures: MutableList<Signature> = page.results
                        .map { observation ->
                            observation.signatures.map {
                                // The owner fields are set on the signature objects inside the
                                // page, so the page emitted downstream carries them. For example,
                                // two observations with three signatures each flatten into one
                                // list of six, which is written in a single call.
                                it.ownerType = SignatureOwnerType.OBSERVATION
                                it.ownerId = observation._id
                                it
                            }
                        }
                        .flatMap { it }
                        .toMutableList()

                step.manager.db.putListAsObservable(signatures)
                        .map { page }
            }
            .flatMap { page ->
                val photos = page.results
                        .map {
                            it.signatures
                                    .filter { it.image != null }
                                    .map {
                                        // The filter above keeps only signatures with a non-null
                                        // image, so the assertion holds here.
                                        val image = it.image!!
                                        step.manager.setImageFilenameIfExist(image)
                                        image.ownerType = ImageOwnerType.SIGNATURE
                                        // A signature image is owned by its signature, so its
                                        // owner id is the signature's _id and not the
                                        // observation's.
                                        image.ownerId = it._id
                                        image
                                    }
                        }
                        .flatMap { it }
                        .toMutableList()

                step.manager.db.putListAsObservable(photos)
                        .map { page }
            }
            .flatMap { page ->
                val notes = page.results
                        .map { observation ->
                            val notes = observation.observation_notes
                            // A null notes list adds nothing, so an observation without notes
                            // still lets the page pass through this stage.
                            if (notes != null) {
                                notes
                                        .map { note ->
                                            note.answerId = observation._id
                                            // Each note gets two links to its observation:
                                            // answerId is set to _id and externalObservationId is
                                            // set to id.
                                            note.externalObservationId = observation.id
                                            note
                                        }
                            } else {
                                listOf()
                            }
                        }
                        .flatMap { it }
                        .toMutableList()

                // This is the last stage, so the page mapped here is what the caller of invoke
                // receives.
                step.manager.db.putListAsObservable(notes)
                        .map { page }
            }
}
