/*
 * Backs the chat screen by mirroring message loads, removals and updates into chatAdapter, and
 * wraps message-history, server and file-save requests in RequestAction objects that share the
 * base disposable. chatAdapter is lateinit, so it must be assigned before any method runs or a
 * loaded page arrives.
 */
package com.quadabex.fellow.ui.msg

import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.msg.MsgService
import com.netease.nimlib.sdk.msg.attachment.FileAttachment
import com.netease.nimlib.sdk.msg.model.IMMessage
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.base.BaseViewModel
import com.quadabex.fellow.model.DataGroup
import com.quadabex.fellow.model.User
import com.quadabex.fellow.nim.NimLib
import com.quadabex.fellow.rx.RequestAction
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.fellow.util.FileUtil
import io.reactivex.Observable

class ChatViewModel :  BaseViewModel() {
    lateinit var chatAdapter: ChatAdapter

    fun addMessages(messages: List<IMMessage>, index: Int = 0) {
        chatAdapter.addAll(ArrayList(messages),index, true)
    }

    /**
     * Deletes through NimLib first, then drops the first row with the same uuid. A message that is
     * not shown leaves the adapter unchanged.
     */
    fun removeMessage(message: IMMessage) {
        NimLib.deleteMessage(message)
        val i = chatAdapter.dataList.indexOfFirst { it.uuid == message.uuid }
        if (i != -1) {
            chatAdapter.remove(i)
        }

    }

    /**
     * The lookup and the update run under this instance's lock, so two concurrent updates cannot
     * interleave between finding and replacing a row.
     */
    fun updateMessage(message: IMMessage) {
        synchronized(this) {
            val i = chatAdapter.dataList.indexOfFirst { it.uuid == message.uuid }
            if (i != -1) {
                chatAdapter.update(message, i)
            }
        }
    }
    //查询消息
    val getMessagesAction = RequestAction<IMMessage, List<IMMessage>>({ anchor ->
        Observable.create<List<IMMessage>> {
            it.onNext(NimLib.getMessageList(anchor))
        }.compose(RxSchedulers.ioMain())
                .doOnNext {
                    // An empty adapter means this is the first page, so the receipt goes out for
                    // that page's first message. Adding the page only after this check keeps the
                    // check meaningful.
                    it.firstOrNull()?.let {
                        if (chatAdapter.dataList.isEmpty()) {
                            //第一次查询才发送已读回执
                            NIMClient.getService(MsgService::class.java).sendMessageReceipt(it.sessionId, it)
                        }
                    }

                    chatAdapter.addList(ArrayList(it))
                }
    }, disposable)

    val userInfoAction = RequestAction<String, User>({ imId ->
        ApiService.api.getUserByImId(imId).compose(RxSchedulers.ioMapMain())
    }, disposable)
    //获取群信息
    val groupInfoAction = RequestAction<String, DataGroup>({
        ApiService.api.chatGroupInfo(it).compose(RxSchedulers.ioMapMain())
    }, disposable)

    val saveAttachmentAction = RequestAction<FileAttachment, FileAttachment>({
        Observable.create<FileAttachment> { o ->
            val file = FileUtil.saveFileAttachment(it)
            // The same attachment object is emitted, with its path now pointing at the saved file.
            it.path = file.absolutePath
            o.onNext(it)
        }.compose(RxSchedulers.ioMain())
    }, disposable)



}
