/*
 * Sends a feedback report to the server and uploads any attached media first. With no media, one
 * report call is made. Otherwise an OSS token is fetched, OSSUtil is set up with it, each media
 * item is uploaded, and the collected upload results are sent as the report's attachments.
 * RequestAction ties the request to the view model's disposable.
 */
package com.quadabex.fellow.ui.setting

import com.luck.picture.lib.entity.LocalMedia
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.base.BaseViewModel
import com.quadabex.fellow.model.toAttachment
import com.quadabex.fellow.rx.RequestAction
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.fellow.util.OSSUtil
import io.reactivex.Observable

class FeedbackViewModel : BaseViewModel() {

    class ReportRequest(var hid: String?, var name: String?, var content: String?, var medias: List<LocalMedia>)

    val reportAction = RequestAction<ReportRequest, Any>({ params ->
        val hid = params.hid;
        val name = params.name;
        val medias = params.medias;

        /**
         * An empty medias list skips the token fetch and the upload step, so the report carries
         * only the content inside extra.
         */
        if (medias.isEmpty()) {
            ApiService.api.report(
                mapOf(
                    "hid" to (hid ?: ""),
                    "name" to (name ?: "feedback"),
                    "extra" to mapOf(
                        "content" to params.content
                    )
                )
            ).compose(RxSchedulers.ioMapMain())
        } else {
            // OSSUtil.init has to run before any uploadAttachment call, so it sits inside
            // switchMap, after the token has arrived.
            ApiService.api.getAliosToken().compose(RxSchedulers.map()).switchMap { token ->
                // attachments are numbered in the order their uploads start
                var index = 0
                OSSUtil.init(token)
                Observable.fromIterable(medias)
                    .flatMap { media ->
                        return@flatMap Observable.create<Any> {
                            it.onNext(OSSUtil.uploadAttachment(media.toAttachment(), index++))
                            it.onComplete()
                        }
                    }.toList().toObservable()
            }.switchMap {
                // Here `it` is the list of upload results built by toList, placed under the
                // attachments key of extra.
                ApiService.api.report(
                    mapOf(
                        "hid" to (params.hid ?: ""),
                        "name" to (params.name ?: "feedback"),
                        "extra" to mapOf(
                            "content" to params.content,
                            "attachments" to it
                        )
                    )
                )
            }.compose(RxSchedulers.ioMapMain())
        }
    }, disposable)

}
