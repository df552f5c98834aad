/*
 * Drives the non-liver side's call and mic state in a chat room. Each seat, seat-queue or
 * call-list reload runs reloadMicStatus. That method switches the RTC role and mute through
 * LiveCenter, then publishes the call start time and call status through BehaviorSubjects.
 * requestCall, hangupCall and hangupAllLines call the API and pass the returned messages to
 * LiveCenter. Between server reloads, hasHangup and isRequestingCall hold the user's local intent.
 */
package com.quadabex.fellow.ui.live.fragment

import android.content.Context

import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.model.Room
import com.quadabex.fellow.model.RoomLineStatus
import com.quadabex.fellow.model.RoomSession
import com.quadabex.fellow.model.MessageEntity
import com.quadabex.fellow.rx.Optional
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.fellow.ui.live.LiveCenter
import com.quadabex.fellow.util.ProgressDialogBuilder
import com.quadabex.fellow.util.ToastUtil

import io.reactivex.disposables.Disposable
import io.reactivex.subjects.BehaviorSubject

open class ChatRoomUserViewModel(roomId: String) : ChatRoomBaseViewModel(roomId) {

    /**
     * 0 means no connected call. Otherwise it holds the millis when the call was first seen
     * connected.
     */
    var callStartTime = BehaviorSubject.createDefault(0L)
    var callStatus = BehaviorSubject.createDefault(RoomLineStatus.NONE)
    /**
     * Holds Optional(null) until an invite arrives, and each new invite replaces the last.
     */
    var inviteMessage = BehaviorSubject.createDefault(Optional<MessageEntity?>(null))

    /**
     * Shared by requestCall and hangupCall. Disposing it drops the older request's callbacks, so
     * only the latest one updates state.
     */
    private var requestDisposable: Disposable? = null
    /**
     * True from requestCall until its response. This keeps callStatus at REQUEST even when a
     * reload arrives before the server lists the call.
     */
    private var isRequestingCall = false
    /**
     * Set by breakAllLines and cleared by requestCall. While it is set, a LINING call alone does
     * not turn the mic on.
     */
    private var hasHangup = false
    private val isLiver = false

    override fun isLiver(): Boolean = isLiver

    override fun reloadSeats(s: RoomSession) {
        super.reloadSeats(s)
        reloadMicStatus(s)
    }

    override fun reloadSeatQueue(s: RoomSession) {
        super.reloadSeatQueue(s)
        reloadMicStatus(s)
    }

    override fun reloadCallList(s: RoomSession) {
        super.reloadCallList(s)
        reloadMicStatus(s)
    }

    override fun onNewInvite(msg: MessageEntity) {
        super.onNewInvite(msg)
        inviteMessage.onNext(Optional(msg))
    }

    private fun reloadMicStatus(s: RoomSession) {
        val myCall = s.getMyCall()
        val mySeat = s.getMySeat()

        val forceMute = mySeat?.mute == true
        // && binds tighter than ||, so holding a seat enables the mic regardless of hasHangup.
        // Example: hasHangup true, call LINING and no seat gives false; any seat gives true.
        val useMic = !hasHangup && (myCall?.status == RoomLineStatus.LINING.value) || mySeat != null
        val success = LiveCenter.switchRole(useMic, "reloadMic")
        LiveCenter.muteMyMic(forceMute)

        if (useMic && myCall != null) {
            // 接通
            if ((callStartTime.value ?: 0L) == 0L) {
                callStartTime.onNext(System.currentTimeMillis())
            }
        } else {
            callStartTime.onNext(0L)
        }

        if (useMic) {
            callStatus.onNext(RoomLineStatus.LINING)
        } else if (isRequestingCall || (myCall?.status == RoomLineStatus.REQUEST.value)) {
            callStatus.onNext(RoomLineStatus.REQUEST)
        } else {
            // FINISH when the role switch succeeded, CANCEL when it failed.
            callStatus.onNext(if (success) RoomLineStatus.FINISH else RoomLineStatus.CANCEL)
        }
    }

    fun hangupCall(room: Room) {
        // Local state is reset before the API call, so the UI shows the hang-up at once.
        breakAllLines()
        requestDisposable?.dispose()
        isRequestingCall = false
        requestDisposable = ApiService.api.roomHangupMyCall(room.id)
            .compose(RxSchedulers.ioMapMain())
            .subscribe({
                LiveCenter.onNewMessageList(it.list)
            }, {
                ToastUtil.showError(it.toString())
            })
    }

    fun hangupAllLines(context: Context, room: Room, complete: (() -> Unit)?) {
        breakAllLines()
        val alert = ProgressDialogBuilder.build(context, true)
        alert.show()
        // doFinally dismisses the dialog on both success and error, and complete runs in both
        // cases.
        ApiService.api.roomHangupMyAllLines(room.id)
            .compose(RxSchedulers.ioMapMain())
            .doFinally { alert.dismiss() }
            .subscribe({
                LiveCenter.onNewMessageList(it.list)
                complete?.invoke()
            }, {
                complete?.invoke()
            })
    }

    fun requestCall(room: Room) {
        // Ignored while a call is connected, that is, while callStartTime is non-zero.
        if (callStartTime.value != 0L) {
            return
        }
        LiveCenter.switchSpeaker(true)
        hasHangup = false
        isRequestingCall = true
        callStatus.onNext(RoomLineStatus.REQUEST)
        requestDisposable?.dispose()
        requestDisposable = ApiService.api.roomRequestCall(room.id)
            .compose(RxSchedulers.ioMapMain())
            .subscribe({
                isRequestingCall = false
                LiveCenter.onNewMessageList(it.list)
            }, {
                isRequestingCall = false
                // A failed request falls back to CANCEL, and isRequestingCall no longer holds
                // REQUEST.
                callStatus.onNext(RoomLineStatus.CANCEL)
                ToastUtil.showError(it.toString())
            })
    }

    /**
     * Marks the hang-up locally by resetting time and status and dropping the RTC role. It makes
     * no API call itself.
     */
    private fun breakAllLines() {
        hasHangup = true
        callStartTime.onNext(0L)
        callStatus.onNext(RoomLineStatus.FINISH)
        LiveCenter.switchRole(false, "break")
    }

}
