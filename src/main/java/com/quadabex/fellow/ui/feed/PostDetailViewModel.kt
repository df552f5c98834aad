/*
 * Drives a post detail screen. It loads the post and its paged comments through ApiService, and
 * keeps the adapter's rows in step when comments are created or deleted. Each RequestAction runs
 * its call on IO, then edits adapter.dataList on the main thread in doOnNext, so postId and
 * adapter must be set before any action runs. A row with neither post nor comment marks the empty
 * state, which checkEmpty adds or removes after every change.
 */
package com.quadabex.fellow.ui.feed

import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.base.BaseViewModel
import com.quadabex.fellow.model.DataList
import com.quadabex.fellow.model.Post
import com.quadabex.fellow.model.PostComment
import com.quadabex.fellow.rx.RefreshDirection
import com.quadabex.fellow.rx.RequestAction
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.sm.ui.adapter.LoadMoreAdapter
import io.reactivex.android.schedulers.AndroidSchedulers

class PostDetailViewModel : BaseViewModel() {
    /**
     * 动态ID
     */
    var postId: String = ""

    lateinit var adapter: PostDetailAdapter

    /**
     * Adds a blank row only when there are no comment rows and no blank row exists yet. Once any
     * comment row is present, it drops every blank row and refreshes the view only if something
     * was actually removed.
     */
    private fun checkEmpty() {
        val count = adapter.dataList.count { it.comment != null }
        if (count == 0) {
            if (adapter.dataList.none { it.comment == null && it.post == null }) {
                adapter.add(PostDetailAdapter.Data())
            }
        } else {
            if (adapter.dataList.removeAll { it.comment == null && it.post == null }) {
                adapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * Holds the cursor from the last comment page. It is empty when the server sent none.
     */
    var next: String = ""
    val refreshAction =
        RequestAction<RefreshDirection, DataList<PostComment>>({ direction ->
            val nextParams = if (direction == RefreshDirection.HEADER) {
                ""
            } else {
                // HEADER always restarts from an empty cursor, while any other direction continues
                // from the stored one.
                next
            }
            ApiService.api.comments(postId, nextParams)
                .compose(RxSchedulers.ioMapMain())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError {
                    // On failure the footer is set to COMPLETED, so it does not stay in its
                    // loading state.
                    adapter.setLoadMoreState(LoadMoreAdapter.LoadMoreState.COMPLETED)
                }
                .doOnNext {
                    // A header refresh first drops the old comment rows, so the first page
                    // replaces them instead of being appended. Rows without a comment stay.
                    if (direction == RefreshDirection.HEADER) {
                        adapter.dataList.removeAll {
                            it.comment != null
                        }
                    }
                    adapter.addList(ArrayList(it.list.map {
                        PostDetailAdapter.Data(null, comment = it)
                    }))
                    // A null next becomes empty, and the footer state is then derived from that
                    // cursor.
                    next = it.next ?: ""
                    adapter.setLoadMoreState(next)
                    checkEmpty()
                }
        }, disposable).apply {
            toastError = true
        }

    val refreshPostAction =
        RequestAction<Unit, Post>({
            ApiService.api.postDetail(postId)
                .compose(RxSchedulers.ioMapMain())
                .observeOn(AndroidSchedulers.mainThread())
        }, disposable).apply {
            toastError = true
        }

    val createCommentAction =
        RequestAction<Pair<String, String?>, PostComment>({
            ApiService.api.createComment(
                mapOf(
                    "post_id" to postId,
                    "content" to it.first,
                    "reply_user_id" to it.second
                )
            ).compose(RxSchedulers.ioMapMain())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext {
                    // A new comment goes in at index 1, right after the first row, and only when
                    // the list already holds a row. A returned comment without a user is not
                    // shown.
                    if (adapter.dataList.size > 0) {
                        if (it.user != null) {
                            adapter.add(PostDetailAdapter.Data(comment = it), 1)
                            checkEmpty()
                        }
                    }
                }
        }, disposable).apply {
            toastError = true
        }

    val deleteCommentAction = RequestAction<String, Any>({ commentId ->
        ApiService.api.deleteComment(commentId)
            .compose(RxSchedulers.ioMapMain())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext {
                if (adapter.dataList.size > 0) {
                    // Every row whose comment id matches is removed. Rows with no comment give
                    // null through the safe call, so they never match.
                    adapter.dataList.removeAll { it.comment?.id == commentId }
                    adapter.notifyDataSetChanged()
                    checkEmpty()
                }
            }
    }, disposable).apply {
        toastError = true
    }

    /**
     * params.first is the comment id and params.second is the mute flag sent in the body. On
     * success the same row removal as deleteCommentAction runs.
     */
    val deleteCommentAdminAction = RequestAction<Pair<String,Boolean>, Any>({ params ->
        ApiService.api.circleAdminDeleteComment(params.first, mapOf("mute" to params.second))
            .compose(RxSchedulers.ioMapMain())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext {
                if (adapter.dataList.size > 0) {
                    adapter.dataList.removeAll { it.comment?.id == params.first }
                    adapter.notifyDataSetChanged()
                    checkEmpty()
                }
            }
    }, disposable).apply {
        toastError = true
    }
}
