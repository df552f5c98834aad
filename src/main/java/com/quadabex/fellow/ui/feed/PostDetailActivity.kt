/*
 * Shows one post with its comment thread and a bottom input bar that switches between the soft
 * keyboard and an emoji panel. The Post arrives as an intent extra and becomes the adapter's first
 * row; view-model actions then load the list, with a header refresh first and footer load-more
 * later, and refresh the post. The field `post` is shared state: the direct API refresh and
 * refreshPostAction both replace it, and the header, comment creation and the delete-event check
 * all read it. A comment goes to the top level or replies to the user held in replyUser. EventBus
 * registration in onCreate is paired with unregistering in onDestroy.
 */
package com.quadabex.fellow.ui.feed

import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout
import androidx.lifecycle.Observer
import com.tencent.mmkv.MMKV
import com.umeng.analytics.MobclickAgent
import com.quadabex.fellow.OnPostDeleted
import com.quadabex.fellow.OnPostUpdate
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.base.BaseActivity
import com.quadabex.fellow.ext.gone
import com.quadabex.fellow.ext.hideKeyboard
import com.quadabex.fellow.ext.ifTrue
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.ext.onFocusChange
import com.quadabex.fellow.ext.visibleIf
import com.quadabex.fellow.model.Post
import com.quadabex.fellow.model.User
import com.quadabex.fellow.rx.RefreshDirection
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.fellow.ui.feed.views.PostItemView
import com.quadabex.fellow.ui.user.UserDetailActivity
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.fellow.util.KeyboardHeightProvider
import com.quadabex.fellow.util.KeyboardUtil
import com.quadabex.fellow.widget.photoPreview.PhotoPreviewDialog
import com.quadabex.sm.ui.adapter.LoadMoreAdapter
import com.quadabex.sm.ui.user.rules.ContentRulesAlertDialog
import com.quadabex.taowo.R
import kotlinx.android.synthetic.main.activity_post_detail.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class PostDetailActivity : BaseActivity<PostDetailViewModel>() , PhotoPreviewDialog.PreviewDialogPresenter{
    /**
     * Gives the screen area below the viewUser bar down to the bottom of the root view. For
     * example, a root at screen y=75 that is 1800 px tall, with a 120 px bar, gives Rect(0, 195,
     * right, 1875).
     */
    override fun visibleRectOnScreen(): Rect {
        val loc = IntArray(2)
        val rootView = (findViewById<View>(android.R.id.content) as? ViewGroup)?.getChildAt(0)
        rootView!!.getLocationOnScreen(loc)

        val toolbarHeight = findViewById<LinearLayout>(R.id.viewUser).height
        val top = loc[1] + toolbarHeight
        val bottom = loc[1] + rootView.height

        return Rect(0, top, rootView.right, bottom)
    }

    private lateinit var post: Post

    companion object {
        /**
         * onCreate reads the "post" extra with !!, so starting this screen without it crashes.
         */
        fun start(context: Context, post: Post) {
            val intent = Intent(context, PostDetailActivity::class.java)
            intent.putExtra("post", post)
            context.startActivity(intent)
        }
    }

    /**
     * A non-null user clears any typed text and shows a reply hint. Null only restores the default
     * hint and keeps the text.
     */
    private var replyUser: User? = null
        set(value) {
            field = value
            value?.let {
                etContent.setText(null)
                etContent.hint = "回复 ${it.remark()}"
            } ?: run {
                etContent.hint = "请输入评论"
            }
        }

    /**
     * Created on first use in onCreate. Its observer is switched on in onResume and off in onStop.
     */
    private val keyboardHeightProvider: KeyboardHeightProvider by lazy {
        KeyboardHeightProvider(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_post_detail)

        post = intent.getParcelableExtra("post")!!
        EventBus.getDefault().register(this)

        btnMore.onClick {
            moreAction()
        }

        // The seventh parameter is the old top, so this fires when the footer moves down, for
        // example from 1200 to 1800 as the keyboard closes. The input then loses focus.
        footer.addOnLayoutChangeListener { _, _, top, _, _, _, bottom, _, _ ->
            if (bottom < top) etContent.clearFocus()
        }

        etContent.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {}
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
            override fun onTextChanged(text: CharSequence, p1: Int, p2: Int, p3: Int) {
                btnSend.visibleIf(text.isNotEmpty())
            }
        })

        etContent.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                createComment()
            }

            // Returning true consumes every editor action, not only send.
            true
        }

        etContent.onFocusChange { _, hasFocus ->
            if (!hasFocus && etContent.text.isEmpty()) replyUser = null
        }

        etContent.onClick {
            // The delay lets the keyboard start opening before the emoji toggle is released.
            checkEmoji.postDelayed({ checkEmoji.isChecked = false }, 500)
        }

        btnSend.onClick {
            createComment()
        }

        emojiView.setEditText(etContent)
        // While checked, the window stops resizing (ADJUST_NOTHING), so the emoji panel takes the
        // keyboard's place without moving the layout. Unchecking only acts if the panel is
        // showing, and then restores resizing.
        checkEmoji.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                emojiView.show()
                KeyboardUtil.hideKeyboard(etContent)
                if (!etContent.hasFocus()) {
                    etContent.requestFocus()
                }

                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
            } else {
                if (emojiView.visibility == View.VISIBLE) {
                    emojiView.hide()
                    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
                    emojiView.gone()
                }
            }
        }

        keyboardHeightProvider.onHeightChange { height, orientation ->
            if (height > 0) {
                emojiView.setHeight(height)
            }
        }

        // This stored height sizes the panel before the keyboard has been measured in this
        // session.
        val height = MMKV.defaultMMKV().decodeInt("keyboard_height", 0)
        if (height > 0) emojiView.setHeight(height)

        refreshPost()
    }

    /**
     * Replaces `post`, then patches the first adapter row only if that row holds a post, and
     * broadcasts OnPostUpdate. Errors are swallowed. The subscription is tracked in
     * compositeDisposable.
     */
    private fun refreshPost() {
        compositeDisposable.add(ApiService.api
                .postDetail(post.id)
                .compose(RxSchedulers.ioMapMain())
                .subscribe({
                    post = it
                    viewModel.adapter.dataList.firstOrNull()?.takeIf { data ->
                        data.post != null
                    }?.apply {
                        post = it
                        viewModel.adapter.notifyDataSetChanged()
                    }
                    EventBus.getDefault().post(OnPostUpdate(it))
                }, {

                })
        )
    }

    @Subscribe
    fun onPostDeleted(event: OnPostDeleted) {
        // Only a deletion of this same post closes the screen.
        if (event.post.id == post.id) {
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        keyboardHeightProvider.observer(true)
    }

    override fun onStop() {
        super.onStop()
        keyboardHeightProvider.observer(false)
    }

    override fun onBackPressed() {
        // Back closes an open emoji panel first, through the toggle's listener, before leaving.
        if (emojiView.visibility == View.VISIBLE) {
            checkEmoji.isChecked = false
        } else {
            super.onBackPressed()
        }
    }

    override fun initViewModel() {
        super.initViewModel()
        viewModel.adapter = PostDetailAdapter(this)
    }

    override fun onInitialStart() {
        super.onInitialStart()
        viewModel.adapter.onCommentDelete = { comment ->
            viewModel.deleteCommentAction.start(comment.id)
        }
        viewModel.adapter.onCommentDelete = { comment ->
            viewModel.deleteCommentAction.start(comment.id)
        }
        viewModel.adapter.onCommentAdminDelete = { comment, ban ->
            viewModel.deleteCommentAdminAction.start(comment.id to ban)
        }
        // The reply target is set before the keyboard opens, so the hint already names the user.
        // The 100 ms delay gives the input time to be ready.
        viewModel.adapter.onCommentReply = { comment ->
            replyUser = comment.user
            etContent.postDelayed({
                KeyboardUtil.showKeyboard(etContent)
            }, 100)
        }
        viewModel.adapter.onCommentBtnClick = {
            replyUser = null
            etContent.postDelayed({
                KeyboardUtil.showKeyboard(etContent)
            }, 100)
        }
        viewModel.adapter.isMyPost = post.user?.isMine() == true
        recyclerView.adapter = viewModel.adapter

        viewModel.postId = post.id
        // The post stays at position 0 and comments follow it. This is why moreAction looks at
        // position 0 and a new comment scrolls to position 1.
        viewModel.adapter.add(PostDetailAdapter.Data(post))
        viewModel.adapter.setLoadMoreState(LoadMoreAdapter.LoadMoreState.LOADING)
        viewModel.adapter.onLoadMoreListener = object : LoadMoreAdapter.OnLoadMoreListener {
            override fun onLoadMore() {
                viewModel.refreshAction.start(RefreshDirection.FOOTER)
            }
        }
        // Comments load from the header while the post is refreshed in parallel through the view
        // model.
        viewModel.refreshAction.start(RefreshDirection.HEADER)
        viewModel.refreshPostAction.start(Unit)

        viewModel.createCommentAction.error.observe(this, Observer {
            it?.let { MobclickAgent.reportError(this, it) }
        })

        viewModel.deleteCommentAction.error.observe(this, Observer {
            it?.let { MobclickAgent.reportError(this, it) }
        })

        reloadUser()
        imgAvatar.onClick {
            showUser()
        }

        txtName.onClick {
            showUser()
        }
    }

    /**
     * Uses find, so the post row is patched wherever it sits, unlike refreshPost, which only
     * checks the first row.
     */
    private fun reloadPost(p:Post){
        post = p
        reloadUser()
        viewModel.adapter.dataList.find { it.post != null }?.apply {
            this.post = p
            viewModel.adapter.notifyDataSetChanged()
        }

    }

    private fun moreAction() {
        // Reuses the post row's own more button. Nothing happens when position 0 is not laid out
        // or is not a PostItemView.
        val postView = (recyclerView.layoutManager?.findViewByPosition(0))
                ?.takeIf { it is PostItemView } as PostItemView?
        postView?.findViewById<View>(R.id.btnMore)?.performClick()
    }

    private fun reloadUser() {
        post.user?.apply {
            GlideUtil.loadAvatar(this@PostDetailActivity, imgAvatar, avatar,gender,"mthumb")
            txtName.text = remark()
            decorateBadges(txtName,imgVip)
            vUserTags.user = this
        }
    }

    private fun showUser() {
        post.user?.let {
            UserDetailActivity.start(this, it)
        }
    }

    /**
     * Without agreement to the content rules, the rules dialog opens and this call returns without
     * sending, so the user must send again. Sending also closes the emoji panel and keyboard.
     */
    private fun createComment() {
        if (!ContentRulesAlertDialog.isAgreed()) {
            ContentRulesAlertDialog.agreeRules(this, "comment") {
            }
            return
        }

        checkEmoji.isChecked = false
        etContent.hideKeyboard()
        // A blank or whitespace-only text sends nothing. Other text is sent untrimmed, paired with
        // the reply user's id, or null for a top-level comment.
        etContent.text.toString().takeIf { it.trim().isNotEmpty() }?.let {
            viewModel.createCommentAction.start(it to replyUser?.id)
        }
    }

    override fun bindViewModel() {
        super.bindViewModel()

        // Every comment action shows the same loading dialog, driven by its loading state.
        viewModel.createCommentAction.loading.observe(this, Observer {
            toggleLoadingDialog(it, false, 300)
        })

        viewModel.deleteCommentAction.loading.observe(this) {
            toggleLoadingDialog(it, false, 300)
        }

        viewModel.deleteCommentAdminAction.loading.observe(this) {
            toggleLoadingDialog(it, false, 300)
        }

        viewModel.createCommentAction.complete.observe(this) {
            // After a successful comment the input and reply target are reset, and the list
            // scrolls to the first comment, right below the post row.
            it.ifTrue {
                etContent.setText(null)
                replyUser = null
                recyclerView.scrollToPosition(1)
            }
        }

        viewModel.refreshPostAction.data.observe(this) {
            // A refreshed post updates the header user views as well as the post row.
            if (it != null) {
                reloadPost(it)
            }
        }
    }

}
