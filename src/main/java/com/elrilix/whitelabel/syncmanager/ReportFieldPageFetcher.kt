package com.elrilix.whitelabel.syncmanager

import com.elrilix.whitelabel.db.ReportField2MultiAnswerTable
import com.elrilix.whitelabel.extensions.getListBlocking
import com.elrilix.whitelabel.extensions.putListAsObservable
import com.elrilix.whitelabel.model.Image
import com.elrilix.whitelabel.model.ImageOwnerType
import com.elrilix.whitelabel.model.PagedList
import com.elrilix.whitelabel.model.ReportField
import com.elrilix.whitelabel.model.ReportField2MultiAnswer
import com.elrilix.whitelabel.model.Signature
import com.elrilix.whitelabel.model.SignatureOwnerType
import com.elrilix.whitelabel.model.Sketch
import com.elrilix.whitelabel.model.SketchOwnerType
import rx.Observable

/**
 * Fetches one page of report fields updated after the newest local one, then stores the fields and
 * their signatures, sketches, photos, map snapshots and multi answers in that fixed order, one
 * write per step.
 */
internal class ReportFieldPageFetcher(private val parent: ReportFieldsFetchStep, private val newest: ReportField?) : (Int) -> Observable<PagedList<ReportField>> {

    override fun invoke(pageNumber: Int): Observable<PagedList<ReportField>> =

        parent.manager.service.getReportFields(pageNumber, newest?.updatedAt)
            .flatMap { it ->

                // report progress
                parent.manager.onPageLoaded(parent.cls, pageNumber)

                // code to resolve conflict in report fields remotely modified and not locally saved
                // the conflict is resolved by replacing the local report fields with those ones remotely modified
                val locals = parent.manager.filterLocalReportFields(it)
                val newerRemotes = ArrayList<ReportField>()
                it.results.forEach { remote ->
                    val local = locals.find { local -> local.id == remote.id }
                    // A remote field is kept only when no local copy exists, or the local copy is
                    // not dirty and has an older updatedAt. Dirty local edits are never
                    // overwritten, and equal timestamps keep the local copy.
                    if (local == null || ((local.dirtyAt == null) && (local.updatedAt != null) && local.updatedAt!!.before(remote.updatedAt))) {
                        newerRemotes.add(remote)
                    }
                }
                // Count, next and previous come from the server page, so paging continues even
                // when some results were dropped here.
                val remotes = PagedList(it.count, it.next, it.previous, newerRemotes)
                // Only the filtered fields are written, and every later step works on the page
                // returned by this write.
                parent.manager.dbWritePage(remotes)

            }
            // report fields signatures
            .flatMap ({ it ->

                // save the report fields signatures in the database
                val signatures: MutableList<Signature> = it.results.fold(mutableListOf(), { signatures, field ->
                    field.signatures.forEach {
                        it.ownerType = SignatureOwnerType.REPORT_FIELD
                        // Signatures are linked through the field's local _id, which is read here
                        // after the page has been written.
                        it.ownerId = field._id
                    }
                    signatures.addAll(field.signatures)
                    return@fold signatures
                })
                // The mapper moves the saved signatures back into the page so that later steps see
                // them.
                parent.manager.db.putListAsObservable(signatures)

                    // move the received report fields signatures from the fetched page
                    // to the fetched page wrapping all the report fields signatures
                    .map (SignaturesPageMapper(it))
            })

            // report fields signatures images
            .flatMap ({ it ->

                // save all images in the database
                val images = it.results.fold(mutableListOf<Image>()) { signatureImages, field ->
                    signatureImages.addAll(field.signatures
                        .filter { it.image != null }
                        .map { i ->
                            i.image!!.let {
                                // Each image gets its file name set, where one exists, before it
                                // is linked to the signature's _id and saved.
                                parent.manager.setImageFilenameIfExist(it)
                                it.ownerType = ImageOwnerType.SIGNATURE
                                it.ownerId = i._id
                            }
                            return@map i.image!!
                        }
                    )
                    return@fold signatureImages
                }
                // The mapper returns the page carrying the saved signature images.
                parent.manager.db.putListAsObservable(images)

                    // move the received images from the fetched report fields signatures
                    // to the page fetched containing all the signature images
                    .map (SignatureImagesPageMapper(it))
            })

            // fields sketches
            .flatMap ({ it ->

                // collect the report fields sketches linked to the parent report fields
                val sketches : MutableList<Sketch> = it.results.fold(mutableListOf(), { sketches, field ->
                    // ensure sketches are never null
                    if (field.sketches == null) field.sketches = emptyList()

                    // Safe to assert non-null here because the line above replaces a null list
                    // with an empty one. The sketch images step below relies on this too.
                    field.sketches!!.forEach {
                        it.ownerType = SketchOwnerType.REPORT_FIELD
                        it.ownerId = field._id
                    }
                    sketches.addAll(field.sketches!!)
                    sketches
                })

                // save sketches in the database
                parent.manager.db.putListAsObservable(sketches)
                    // return a page wrapping the sketches list, prepared for further insertion
                    .map (SketchesPageMapper(it))
            })

            // fields sketches images
            .flatMap ({it ->
                // save all images of the fetched report fields sketches in the database
                val images = it.results.fold(mutableListOf<Image>()) { images, field ->
                    images.addAll(field.sketches!!
                        .filter { it.image != null }
                        .map { i ->
                            i.image!!.let {
                                // Sketch images are linked to the sketch's _id, not to the field.
                                parent.manager.setImageFilenameIfExist(it)
                                it.ownerType = ImageOwnerType.SKETCH
                                it.ownerId = i._id
                            }
                            return@map i.image!!
                        }
                    )
                    return@fold images
                }
                // The mapper returns the page carrying the saved sketch images.
                parent.manager.db.putListAsObservable(images)
                    // return a page wrapping the images from the sketches fetched, prepared for further insertion
                    .map (SketchImagesPageMapper(it))
            })

            // photos
            .flatMap ({
                // save photos in database
                val images = it.results.fold(mutableListOf<Image>()) { images, field ->
                    field.photos.forEach {
                        parent.manager.setImageFilenameIfExist(it)
                        it.ownerType = ImageOwnerType.REPORT_FIELD
                        it.ownerId = field._id
                    }
                    images.addAll(field.photos)
                    return@fold images
                }
                parent.manager.db.putListAsObservable(images)

                    // return a page wrapping the photos fetched, prepared for further insertion
                    .map (PhotosPageMapper(it))
            })

            // fields map snapshot
            .flatMap ({
                // save map snapshots in database
                val images = it.results.fold(mutableListOf<Image>()) { images, field ->
                    val mapSnapshot = listOf(field.mapSnapshot).filterNotNull()
                    mapSnapshot.forEach {
                        parent.manager.setImageFilenameIfExist(it)
                        it.ownerType = ImageOwnerType.MAP_SNAPSHOT
                        it.ownerId = field._id
                    }
                    images.addAll(mapSnapshot)
                    return@fold images
                }
                parent.manager.db.putListAsObservable(images)

                    // return a page wrapping the map snapshots fetched, prepared for further insertion
                    .map (MapSnapshotsPageMapper(it))
            })

            // multi answers
            .flatMap({
                // get report field multi answers
                val idsReportFields = it.results.filter { it.id != null }.map { it.id!! }
                // The first id list passed to the query is always empty, so only the remote report
                // field ids take part in the lookup.
                val ids = emptyList<Long>()
                // The lookup is blocking, so it runs on whatever thread delivers this page.
                val previousMultiAnswers = parent.manager.db.getListBlocking(ReportField2MultiAnswer::class.java,
                        ReportField2MultiAnswerTable.reportFieldQuery(ids, idsReportFields))

                // save the report fields multi answers
                val fieldsMultiAnswers = it.results.filter { it.multiAnswers != null }.fold(mutableListOf<ReportField2MultiAnswer>()) { answers, field ->
                    answers.addAll(
                            field.multiAnswers!!.apply {
                                forEach {
                                    val previousValue = previousMultiAnswers.find { previousValue ->
                                        previousValue.reportFieldId == field.id && previousValue.multiAnswerId == it.multiAnswerId
                                    }
                                    // Reusing the stored local id makes the save update the
                                    // existing row for this field and answer pair instead of
                                    // adding a second one.
                                    if (previousValue != null) {
                                        // do not change the local id
                                        it._id = previousValue._id
                                    }
                                    // update local id
                                    it.localReportFieldId = field._id
                                    // and remote id
                                    it.reportFieldId = field.id
                                }
                            })
                    return@fold answers
                }

                // Multi answers are saved with both the local and the remote report field id set.
                parent.manager.db.putListAsObservable(fieldsMultiAnswers)

                // return the page containing the report fields multi answers, prepared for further insertion
                .map(MultiAnswersPageMapper(it))
            })

}
