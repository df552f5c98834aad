/*
 * Shows the detail screen for one circle: a collapsing header with the circle's avatar, name, bio
 * and status, and a two-tab pager of feed lists below it. The Circle arrives as a parcelable
 * extra. reloadCircle redraws it, and refreshCircle replaces it with the API result; the CircleOp
 * callbacks from CircleHelper either replace it or patch it, and each path ends in another
 * reloadCircle. The header and bottom buttons branch on circle.action, and posting goes through
 * the view model's today-post-count check, whose observed result opens the post editor or a deep
 * link. Scrolling the app bar drives transHeader, which fades the collapsed title bar in and
 * switches the status bar mode.
 */
package com.quadabex.fellow.ui.circle

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.ViewGroup

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.google.android.material.appbar.AppBarLayout
import com.leaf.library.StatusBarUtil
import com.sankuai.waimai.router.Router
import com.quadabex.fellow.OnCircleUnreadClear
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.api.NetworkException
import com.quadabex.fellow.base.BaseActivity
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.ext.strokeBtn
import com.quadabex.fellow.ext.setFullScreenStyle
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.ext.visibleIf
import com.quadabex.fellow.ext.goneIf
import com.quadabex.fellow.ext.gone
import com.quadabex.fellow.ext.visible
import com.quadabex.fellow.ext.config
import com.quadabex.fellow.model.Attachment
import com.quadabex.fellow.model.Circle
import com.quadabex.fellow.model.CircleAction
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.fellow.ui.circle.dialog.CircleBioDialog
import com.quadabex.fellow.ui.circle.utils.CircleHelper
import com.quadabex.fellow.ui.circle.utils.CircleOp
import com.quadabex.fellow.ui.feed.CreatePostActivity
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.fellow.util.TextViewSuffixWrapper
import com.quadabex.fellow.util.ToastUtil
import com.quadabex.fellow.widget.photoPreview.PhotoPreviewDialog
import com.quadabex.taowo.R

import jp.wasabeef.glide.transformations.BlurTransformation

import kotlinx.android.synthetic.main.activity_circle_detail.*

import kotlin.math.min

import net.lucode.hackware.magicindicator.buildins.ArgbEvaluatorHolder

import org.greenrobot.eventbus.EventBus

class CircleDetailActivity : BaseActivity<CircleDetailViewModel>(), CircleOp {
    /**
     * Holds the circle currently shown. refreshCircle and onCircleUpdated replace it with a new
     * object, while onCircleApplySuccess and onCircleExit change fields on the existing one.
     */
    lateinit var circle: Circle
    private lateinit var circleHelper: CircleHelper
    /**
     * Remembers which status bar mode was last set, so transHeader calls StatusBarUtil only when
     * the mode actually changes.
     */
    private var darkMode = false
    companion object {
        private const val EXTRA_CIRCLE = "circle"

        private const val NEW = "new"
        /**
         * Passing toNew as true opens the screen on the second tab instead of the first.
         */
        fun start(context: Context, circle: Circle,toNew:Boolean=false) {
            val intent = Intent(context, CircleDetailActivity::class.java)
            intent.putExtra(EXTRA_CIRCLE, circle)
            intent.putExtra(NEW,toNew)
            context.startActivity(intent)
        }
    }

    /**
     * Must be built only after circle is assigned and the layout is inflated, because init reads
     * circle.id and the synthetic refreshLayout view.
     */
    inner class CirclePagerAdapter(fm: FragmentManager, behavior: Int) :
        FragmentPagerAdapter(fm, behavior) {
        val fragments: Array<CircleFeedListFragment>
        val titles= arrayOf("最热", "最新")

        init {
            // The first fragment is created with true and the second with false, matching the
            // order of titles. Both share the activity's refresh layout.
            val fragment1 = CircleFeedListFragment.newInstance(circle.id, true)
            fragment1.refreshLayout = refreshLayout
            val fragment2 = CircleFeedListFragment.newInstance(
                circle.id, false
            )
            fragment2.refreshLayout = refreshLayout
            fragments = arrayOf(fragment1, fragment2)
        }

        override fun getItem(position: Int): Fragment {
            return fragments[position]
        }

        /**
         * After a restore, FragmentPagerAdapter can return a fragment that the FragmentManager
         * already holds rather than the one built in init. The array is overwritten so that the
         * refresh listener reaches the live instance, and refreshLayout is attached again.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val fragment = super.instantiateItem(container, position) as CircleFeedListFragment
            fragment.refreshLayout = refreshLayout
            fragments[position] = fragment
            return fragment
        }

        override fun getCount(): Int {
            return fragments.size
        }

        override fun getPageTitle(position: Int): CharSequence {
            return titles[position]
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws if the circle extra is absent, so start() is the expected way in.
        circle = intent.getParcelableExtra<Circle>(EXTRA_CIRCLE)!!
        circleHelper = CircleHelper(circle,this,lifecycle,this)
        val toNew: Boolean = intent.getBooleanExtra(NEW,false)
        setContentView(R.layout.activity_circle_detail)
        setFullScreenStyle()
        // With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the visible tab is resumed. An
        // offscreen limit of 2 keeps both tabs alive when switching.
        val adapter = CirclePagerAdapter(supportFragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT)
        viewPager.adapter = adapter
        viewPager.offscreenPageLimit = 2
        if (toNew){
            viewPager.setCurrentItem(1,false)
        }
        tabLayout.setupWithViewPager(viewPager)
        btnAction.background = 16.dp.strokeBtn(Color.WHITE, 1)
        btnAction.onClick {
            joinCircle()
        }
        appBarLayout.addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { appBarLayout, verticalOffset ->
            refreshLayout.isEnabled = verticalOffset >= 0
            // Example: an offset of -150 with a 300px header gives 0.5. min then caps the value at
            // 1 once the bar scrolls past the header height.
            val percent = -verticalOffset.toFloat() / viewHeader.height
            transHeader(min(1f,percent))
        })
        txtHotValue.onClick {
            showHotTips()
        }

        btnEdit.onClick {
            editCircle()
        }
        imgAvatar.onClick {
            showAvatar()
        }
        btnBottom.onClick {
            bottomAction()
        }
        btnMember.onClick {
            CircleSettingsActivity.start(this,circle)
        }
        refreshLayout.config()
        // A pull refreshes the circle data and only the feed of the currently selected tab.
        refreshLayout.setOnRefreshListener {
            refreshCircle(true)
            adapter.fragments[viewPager.currentItem].headRefresh()
        }
        // Draws the intent data right away; refreshCircle then fetches fresh data and draws again.
        reloadCircle()
        refreshCircle(true)
        EventBus.getDefault().post(OnCircleUnreadClear(circle.id))
    }

    override fun bindViewModel() {
        super.bindViewModel()
        // Only a result with code 0 opens CreatePostActivity. Any other code is ignored here.
        viewModel.checkTodayPostCountAction.loading.observeNotNull(this){
            toggleLoadingDialog(it)
        }
        viewModel.checkTodayPostCountAction.data.observeNotNull(this){
            if (it.code==0){
                val intent = Intent(this@CircleDetailActivity, CreatePostActivity::class.java)
                intent.putExtra("circle",circle)
                intent.putExtra("info",it.data?.info)
                startActivity(intent)
            }
        }
        viewModel.checkTodayPostCountAction.error.observeNotNull(this){
            (it as? NetworkException)?.extra?.apply {
                Router.startUri(this@CircleDetailActivity,this.deep_link)
            }
        }
    }
    private fun showAvatar() {
        PhotoPreviewDialog.newInstance(
            Attachment(
                width = 300,
                height = 300,
                url = circle.avatar,
                media_type = Attachment.IMAGE
            ), ""
        )
            .show(
                this, imgAvatar
            )
    }

    private fun editCircle() {
        CreateCircleActivity.start(this, circle)
    }

    /**
     * Sends "1" as the second argument when viewed is true. On success, the fetched Circle
     * replaces the current one; on failure, only a toast is shown and the old data stays.
     */
    private fun refreshCircle(viewed: Boolean = false) {
        compositeDisposable.add(ApiService.api.circleDetail(circle.id, if (viewed) "1" else "")
            .compose(RxSchedulers.ioMapMain())
            .subscribe({
                this.circle = it
                reloadCircle()
            }, {
                ToastUtil.showError(it.toString())
            }))
    }

    private fun reloadCircle() {
        btnEdit.visibleIf(circle.isCreator())
        iconPrivate.goneIf(circle.is_public)
        // A private circle hides the members button from non-members. Otherwise the button is
        // hidden only while the circle is in creation review or was rejected.
        if (!circle.is_public && !circle.isMember()) {
            btnMember.gone()
        } else {
            btnMember.goneIf(
                circle.action in listOf(
                    CircleAction.createReview.value,
                    CircleAction.createReject.value
                )
            )
        }
        // The text labels copy the visibility of their buttons, so both always appear and
        // disappear together.
        txtMember.visibility = btnMember.visibility
        txtEdit.visibility = btnEdit.visibility
        // Disabled by default; only the else branch enables it, and only for a non-member.
        btnAction.isEnabled = false
        // createReview offers cancelling the creation, createReject offers resubmitting, applied
        // shows a pending state with a half-transparent bottom button, and a null action hides
        // both buttons.
        when (circle.action) {
            CircleAction.createReview.value -> {
                btnBottom.text = "取消创建"
                btnBottom.alpha = 1f
                btnBottom.visible()
                btnAction.gone()
            }
            CircleAction.createReject.value -> {
                btnBottom.text = "重新提交"
                btnBottom.alpha = 1f
                btnBottom.visible()
                btnAction.gone()
            }
            CircleAction.applied.value -> {
                btnAction.visible()
                btnAction.text = "已申请"
                btnBottom.text = "已申请"
                btnBottom.alpha = 0.5f
                btnBottom.visible()
            }
            null -> {
                btnAction.gone()
                btnBottom.gone()
            }
            else -> {

                // Non-creator members see a disabled "已加入" label. The creator does not see the
                // action button at all.
                if (circle.isMember()) {
                    btnAction.text = "已加入"
                } else {
                    btnAction.text = "加入"
                    btnAction.isEnabled = true
                }
                btnAction.goneIf(circle.isCreator())
                btnBottom.visible()
                btnBottom.text = "参与圈子"
                btnBottom.alpha = 1f

            }
        }
        // The thumbnail feeds the collapsed title bar, the hd image fills the header avatar with a
        // default placeholder, and a blurred copy with a cross-fade fills the background.
        GlideUtil.loadImage(
            this,
            imgAvatarThumb,
            circle.avatar,
            "mthumb"
        )

        GlideUtil.loadImage(
            this,
            imgAvatar,
            circle.avatar,
            "hd",
            R.mipmap.default_circle
        )
        GlideUtil.loadImage(
            this,
            bgAvatar,
            circle.avatar,
            "hd",
            bitmapTransformation = BlurTransformation(60),
            transitionOptions = DrawableTransitionOptions.withCrossFade(500)
        )
        txtNameThumb.text = circle.name
        txtName.text = circle.name
        txtReviewInfo.text = circle.review_info
        txtInfo.text = circle.info
        txtCreator.text = circle.creator
        txtHotValue.text = circle.heat
        txtHotValue.goneIf(circle.heat.isNullOrEmpty())
        txtReviewStatus.text = circle.review_tag
        // Hidden whenever the review tag is null or empty.
        txtReviewStatus.goneIf(txtReviewStatus.text.isNullOrEmpty())

        TextViewSuffixWrapper(txtBio).apply {
            setMainContent(circle.bio ?: "")
            setSuffix("...全部")
            suffix?.apply {
                // Colours the suffix from index 3 to its end, which leaves the three dots
                // uncoloured. A tap on that range opens the full bio.
                suffixColor(3, length, R.color.whiteAlpha) {
                    showFullBio()
                }
            }
        }.apply {
            // sceneRoot is the text view's great-grandparent; this assumes that layout nesting.
            sceneRoot = textView.parent.parent.parent as ViewGroup
        }.collapse(false)
    }

    /**
     * Mirrors the labels set in reloadCircle. For an applied circle the button does nothing; every
     * other non-review action starts the post-count check observed in bindViewModel.
     */
    private fun bottomAction() {
        when (circle.action) {
            CircleAction.createReview.value -> {
                // The circle is invoked only after the user confirms; the negative button just
                // closes the dialog.
                AlertDialog.Builder(this).setTitle("取消创建")
                    .setMessage("取消后将删除当前圈子")
                    .setPositiveButton("取消创建") { _, _ ->
                        circleHelper.invokeCircle()
                    }
                    .setNegativeButton("取消") { _, _ ->
                    }.show()
            }
            CircleAction.createReject.value -> {
                CreateCircleActivity.start(this, circle)
            }
            CircleAction.applied.value -> {
                return
            }
            else -> {
                viewModel.checkTodayPostCountAction.start(circle.id)
            }
        }

    }

    private fun joinCircle() {
        // Members never re-apply; the result returns through onCircleApplySuccess.
        if (!circle.isMember()) {
            circleHelper.applyJoinCircle()
        }
    }

    private fun showFullBio() {
        CircleBioDialog(circle.bio ?: "").show(this)
    }

    private fun showHotTips() {
        // Falls back to the built-in formula text when the server gives no heat_tip.
        AlertDialog.Builder(this)
            .setTitle("活跃度")
            .setMessage(
                circle.heat_tip
                    ?: "圈子活跃度=圈子成员数+圈子帖子数+圈子评论数"
            )
            .setNegativeButton("我知道了") { _, _ -> }
            .show()
    }

    private fun transHeader(percent: Float) {
        // The switch has hysteresis. Dark mode turns on above 0.5 and turns off only below 0.5,
        // and at exactly 0.5 neither change fires.
        if (darkMode || percent <= 0.5) {
            if (darkMode && percent < 0.5) {
                StatusBarUtil.setLightMode(this)
                darkMode = false
            }
        } else {
            StatusBarUtil.setDarkMode(this)
            darkMode = true
        }
        // Example: at percent 0.25 the top radius is 12dp, and it reaches 0 when fully collapsed.
        val radius = 16f.dp * (1 - percent)
        (bottomDecoration.background as GradientDrawable).setCornerRadii(
            FloatArray(8) {
                when (it) {
                    0,1,2,3 -> radius
                    else -> 0f
                }
            }
        )
        viewThumb.alpha = percent
        // fades from transparent white to opaque white
        titleBar.setBackgroundColor(ArgbEvaluatorHolder.eval(percent, 0x00FFFFFF, Color.WHITE))
        // The icons are tinted from white at full expansion to black when collapsed, to stay
        // visible on the whitening title bar.
        val color = ArgbEvaluatorHolder.eval(percent, Color.WHITE, Color.BLACK)
        btnBack.drawable.setTint(color)
        btnMember.drawable.setTint(color)
        btnEdit.drawable.setTint(color)
    }

    override fun onCircleApplySuccess(circle: Circle) {
        // Copies only the role and action, so the other fields of the displayed circle are kept.
        this.circle.apply {
            self_role = circle.self_role
            action = circle.action
        }

        reloadCircle()
    }

    override fun onCircleUpdated(circle: Circle) {
        this.circle = circle
        reloadCircle()
    }

    override fun onCircleExit(circleId: String) {
        // Ignores exits from other circles. Clearing self_role here is what the membership checks
        // in reloadCircle see.
        if (circleId==circle.id){
            circle.self_role = null
            reloadCircle()
        }
    }

    override fun onCircleInvoke(circleId: String) {
        finish()
    }


    override fun onCircleDestroy(circleId: String) {
        finish()
    }

    override fun onCircleUnreadClear(circleId: String) {

    }
}
