/*
 * Creates a post, first uploading any attached local media to OSS so the request carries the
 * strings the uploads return instead of the media objects.
 */
package com.quadabex.fellow.ui.feed

import com.luck.picture.lib.entity.LocalMedia
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.base.BaseViewModel
import com.quadabex.fellow.model.Attachment
import com.quadabex.fellow.model.Post
import com.quadabex.fellow.model.toAttachment
import com.quadabex.fellow.rx.RequestAction
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.fellow.util.OSSUtil
import io.reactivex.Observable

class CreatePostViewModel : BaseViewModel() {
    val createPostAction = RequestAction<HashMap<String,Any>,Post>({ params ->
        val assets=(params["attachment"] )as List<LocalMedia>
        // Without attachments, the params go to createPost unchanged.
        if (assets.isEmpty()){
            ApiService.api.createPost(params).compose(RxSchedulers.ioMapMain())
        }else{
            ApiService.api.getAliosToken().compose(RxSchedulers.map()).switchMap {
                var index=0
                OSSUtil.init(it)
                Observable.fromIterable(assets).flatMap {
                    Observable.create<String> { emitter->
                        emitter.onNext(OSSUtil.uploadAttachment(it.toAttachment(),index++))
                        emitter.onComplete()
                    }
                }.toList().toObservable()
            }.switchMap {
                // Overwrites the attachment entry in the caller's map, so that map then holds
                // strings rather than LocalMedia.
                params["attachment"]=it
                ApiService.api.createPost(params)
            }.compose(RxSchedulers.ioMapMain())
        }


    },disposable)


}
