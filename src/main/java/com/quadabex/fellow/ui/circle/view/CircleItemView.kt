/*
 * Binds one circle to a clickable list cell. Assigning circle fills the avatar, name, bio, heat,
 * member count, review tag and unread badge, redraws the row of recent-member avatars, and sets up
 * the action button. The button's look depends on hideActionButton, the circle's action and its
 * membership. A member's tap first runs a server check before opening the post screen, and that
 * pending request is kept in postCheck and disposed when the view leaves the window.
 */
package com.quadabex.fellow.ui.circle.view

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.makeramen.roundedimageview.RoundedImageView
import com.mikhaellopez.circleview.CircleView
import com.sankuai.waimai.router.Router
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.api.NetworkException
import com.quadabex.fellow.base.BaseActivity
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.ext.gone
import com.quadabex.fellow.ext.goneIf
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.model.Circle
import com.quadabex.fellow.model.CircleAction
import com.quadabex.fellow.model.CircleRecentMember
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.fellow.ui.feed.CreatePostActivity
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.fellow.util.ToastUtil
import com.quadabex.taowo.R
import io.reactivex.disposables.Disposable
import kotlinx.android.synthetic.main.item_circle.view.*
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.textColorResource

class CircleItemView : FrameLayout {

    /**
     * Inflates item_circle into this FrameLayout so the synthetic view references resolve; code
     * that builds this view directly must pass attrs, which may be null.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        LayoutInflater.from(context).inflate(R.layout.item_circle, this)
        isClickable = true
        isFocusable = true
        backgroundResource = R.drawable.selector_cell_bg
    }

    /**
     * Read only inside the circle setter, so it must be set before circle is assigned; changing it
     * later has no effect until the next assignment.
     */
    var hideActionButton: Boolean = false
    var circle: Circle? = null
        set(value) {
            field = value
            value?.let {
                GlideUtil.loadPhoto(context, imgAvatar, it.avatar, "mthumb", R.mipmap.default_circle)
                txtName.text = it.name
                txtBio.text = it.bio
                iconPrivate.goneIf(it.is_public)

                txtHot.text = it.heat
                viewHot.goneIf(it.heat.isNullOrEmpty())

                // A null member_count shows 0 and is also passed to reloadMembers as the total.
                txtJoin.text = "${it.member_count ?: 0}人加入"
                reloadMembers(it.recent_members ?: emptyList(), it.member_count ?: 0)

                (it.new_post_count ?: 0).let { n ->
                    txtUpdates.goneIf(n == 0)
                    txtUpdates.text = "更新$n"
                }
                // Reads the property rather than the lambda's it; both hold the new value because
                // field was set first.
                txtReviewStatus.text = circle?.review_tag
                txtReviewStatus.goneIf(txtReviewStatus.text.isNullOrEmpty())
                btnAction.goneIf(hideActionButton)
                if (!hideActionButton) {
                    // An applied circle gets a disabled gray button whatever its membership; its
                    // click listener is left as is, but the disabled button does not receive taps.
                    if (CircleAction.applied.value == it.action) {
                        btnAction.backgroundResource = R.drawable.bg_gray_13r
                        btnAction.textColorResource = R.color.lightText
                        btnAction.text = "已申请"
                        btnAction.isEnabled = false
                    } else {
                        btnAction.isEnabled = true
                        if (it.isMember()) {
                            btnAction.backgroundResource = R.drawable.bg_gray_13r
                            btnAction.textColorResource = R.color.lightText
                            btnAction.text = "参与圈子"
                            // Each binding sets a new listener, so a reused cell acts on the
                            // circle it currently shows.
                            btnAction.onClick {
                                postOnCircle(it)
                            }
                        } else {
                            btnAction.backgroundResource = R.drawable.bg_blue_gradient_13r
                            btnAction.textColorResource = R.color.white
                            btnAction.text = "+ 加入"
                            btnAction.onClick { onApply?.invoke(it) }
                        }
                    }
                }
            }
        }

    /**
     * Called with the bound circle when a non-member taps join; this view makes no request itself.
     */
    var onApply: ((Circle) -> Unit)? = null

    /**
     * Kept so onDetachedFromWindow can dispose the post-count check started by postOnCircle.
     */
    private var postCheck: Disposable? = null

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        postCheck?.dispose()
    }

    /**
     * Zeroes the model's count as well, so binding the same Circle again keeps the badge hidden.
     */
    fun clearUnread() {
        circle?.new_post_count = 0
        txtUpdates.gone()
    }

    private fun postOnCircle(circle: Circle) {
        // When the context is not a BaseActivity, no loading dialog is shown and a successful
        // result is ignored (see the early return below).
        val activity = context as? BaseActivity<*>
        activity?.showLoadingDialog()
        postCheck = ApiService.api.checkTodayPostCount(circle.id)
            .compose(RxSchedulers.ioMain())
            .doFinally {
                activity?.dismissLoadingDialog()
            }
            .compose(RxSchedulers.ioMapMain())
            .subscribe({
                activity ?: return@subscribe
                val intent = Intent(activity, CreatePostActivity::class.java)
                intent.putExtra("circle", circle)
                intent.putExtra("info", it.info)
                activity.startActivity(intent)
            }) {
                // A network error carrying extra data opens its deep link; anything else is shown as a toast
                if ((it as? NetworkException)?.extra?.let { Router.startUri(context, it.deep_link) } == null) {
                    ToastUtil.showInfo(it.toString())
                }
            }
    }

    private fun reloadMembers(user: List<CircleRecentMember>, total: Int) {
        // The cell can be rebound, so the previous avatars are cleared before new ones are added.
        viewMembers.removeAllViews()
        viewMembers.goneIf(user.isEmpty())
        if (user.isNotEmpty()) {
            for ((i, u) in user.withIndex()) {
                val container = RelativeLayout(context)
                container.layoutParams = LinearLayout.LayoutParams(24.dp, 24.dp).apply {
                    // Negative start margins make the 24dp rings overlap: the first by 2dp, each
                    // later one by 7dp.
                    marginStart = (if (i == 0) -2 else -7).dp
                }
                // A white 24dp circle behind a centered 20dp avatar leaves a 2dp white ring on
                // every side.
                val c = CircleView(context)
                c.layoutParams = FrameLayout.LayoutParams(-1, -1)
                c.circleColor = Color.WHITE
                container.addView(c)
                val shape = RoundedImageView(context)
                shape.setOval(true)
                shape.layoutParams =
                    RelativeLayout.LayoutParams(20.dp, 20.dp).apply { addRule(RelativeLayout.CENTER_IN_PARENT) }
                container.addView(shape)
                GlideUtil.loadAvatar(context, shape, u.avatar, u.gender)
                viewMembers.addView(container)
            }
            // With a total of 12 and 5 recent members, five avatars are drawn and then the more
            // icon; when the total equals the list size, no icon is added.
            if (total > user.size) {
                val shape = RoundedImageView(context)
                shape.setOval(true)
                shape.layoutParams = LinearLayout.LayoutParams(20.dp, 20.dp).apply { marginStart = -5.dp }
                shape.imageResource = R.mipmap.circle_icon_more
                viewMembers.addView(shape)
            }
        }
    }
}
