/*
 * Shows the detail screen for one Service passed in the launching intent, with its owner, status,
 * rating, price, an attachment gallery and a list below. The intent copy is drawn at once by
 * reloadService, and the fuller copy from serviceDetailAction replaces it and is drawn again. The
 * gallery runs through the inner pager adapter, which opens a photo preview; this class also gives
 * the preview its on-screen bounds. The RecyclerView uses ServiceCommentAdapter, whose first row
 * holds up to two comments and whose other rows list other services. The bottom buttons change
 * depending on whether the owner is the current user and on the quick-order id.
 */
package com.quadabex.fellow.ui.service

import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.viewpager.widget.PagerAdapter

import com.umeng.socialize.media.UMImage
import com.umeng.socialize.media.UMWeb
import com.quadabex.fellow.OnServiceDeleted
import com.quadabex.fellow.base.BaseActivity
import com.quadabex.fellow.ext.clipCorner
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.ext.gone
import com.quadabex.fellow.ext.goneIf
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.ext.screenWidth
import com.quadabex.fellow.ext.visible
import com.quadabex.fellow.ext.visibleIf
import com.quadabex.fellow.manager.ServiceAudioPlayerManager
import com.quadabex.fellow.model.Attachment
import com.quadabex.fellow.model.Service
import com.quadabex.fellow.model.ServiceComment
import com.quadabex.fellow.ui.msg.BaseChatActivity
import com.quadabex.fellow.ui.order.CreateOrderActivity
import com.quadabex.fellow.ui.setting.FeedbackActivity
import com.quadabex.fellow.ui.user.UserDetailActivity
import com.quadabex.fellow.util.GlideUtil.getFinalUrl
import com.quadabex.fellow.util.GlideUtil.loadAvatar
import com.quadabex.fellow.util.TimeUtil
import com.quadabex.fellow.util.UMShare
import com.quadabex.fellow.util.formatPrice
import com.quadabex.fellow.widget.CoverImageView
import com.quadabex.fellow.widget.htmltextview.HtmlTextView
import com.quadabex.fellow.widget.photoPreview.PhotoPreviewDialog
import com.quadabex.sm.ui.adapter.BaseAdapter
import com.quadabex.sm.widget.photoPreview.SmMedia
import com.quadabex.taowo.R

import kotlinx.android.synthetic.main.activity_service.*

import org.greenrobot.eventbus.EventBus

/**
 * Acts as the presenter for PhotoPreviewDialog through visibleRectOnScreen.
 */
class ServiceActivity : BaseActivity<ServiceViewModel>(), PhotoPreviewDialog.PreviewDialogPresenter {
    /**
     * Set from the intent in onCreate before any use, then replaced whenever the view model
     * delivers detail data.
     */
    lateinit var service: Service
    /**
     * A non-empty value switches the bottom buttons to a single "选Ta" choice and is passed on to
     * CreateOrderActivity.
     */
    var quickOrderId: String? = null

    /**
     * Built with the activity because its inner class needs the activity to create image views and
     * reach the pager.
     */
    private val attachmentAdapter = ServiceAttachmentPageAdapter()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_service)
        // The `!!` throws if the activity is started without a "service" extra; start always puts
        // one.
        this.service = intent.getParcelableExtra("service")!!
        this.quickOrderId = intent.getStringExtra("quick_order_id")
        // Draws the intent copy before any network result arrives, so the header is not blank
        // while loading.
        reloadService()
        // 圆角
        viewPager.clipCorner(20.dp)
        // 相册
        viewPager.adapter = attachmentAdapter
        // The indicator is bound after the adapter is set, so it reads the pager's current page
        // count.
        pageIndicator.setViewPager(viewPager)

        viewUser.onClick {
            service.user?.let { user -> UserDetailActivity.start(this, user) }
        }
        btnShare.onClick { shareAction() }
        btnEdit.onClick { editAction() }
        btnMore.onClick { moreAction() }

        // For the owner, the left button is given edit behaviour but then hidden, leaving only
        // share on the right.
        if (service.user?.isMine() == true) {
            // 我的服务
            btnLeft.text = "编辑"
            btnLeft.onClick { editAction() }
            btnLeft.gone()
            btnRight.text = "分享"
            btnRight.onClick { shareAction() }
        } else {
            btnLeft.text = "发消息"
            btnLeft.onClick { sendMessage() }
            btnRight.text = "下单"
            btnRight.onClick { orderAction() }
            // An empty string counts as no quick order, so only a real id hides the message
            // button.
            if (quickOrderId?.isNotEmpty() == true) {
                // 快捷下单，已选择 Ta
                btnLeft.gone()
                btnRight.text = "选Ta"
            }
        }

        // 新建的服务显示审核信息
        val isCreated = intent.getBooleanExtra("is_created", false)
        // The review sheet appears only when both conditions hold: review text is present and the
        // caller passed isCreated = true.
        if (service.review_info?.isNotEmpty() == true && isCreated) {
            ServiceCheckingFragment.newInstance(service.review_info ?: "").show(this)
        }
    }

    override fun onPause() {
        super.onPause()
        // Stops any service audio when the screen leaves the foreground.
        ServiceAudioPlayerManager.shared.stop()
    }

    override fun initViewModel() {
        super.initViewModel()
        // onInitialStart later attaches this same adapter to the RecyclerView, so it must be
        // created here first.
        viewModel.adapter = ServiceCommentAdapter(this)
    }

    override fun bindViewModel() {
        super.bindViewModel()
        // Null emissions are ignored; a new Service replaces the field and redraws every header
        // view.
        viewModel.serviceDetailAction.data.observe(this) { value ->
            if (value != null) {
                this.service = value
                reloadService()
            }
        }
        viewModel.deleteServiceAction.data.observe(this) { serviceId ->
            if (serviceId != null) {
                // Other screens learn of the deletion through the event carrying the id; then this
                // screen closes.
                EventBus.getDefault().post(OnServiceDeleted(serviceId))
                finish()
            }
        }
        viewModel.getDataAction.loading.observe(this) { loading ->
            loading ?: return@observe
            progressLayout.visibleIf(loading)
        }
    }

    override fun onInitialStart() {
        super.onInitialStart()
        recyclerView.adapter = viewModel.adapter
        // Both actions are started with no id of their own, so serviceId must be set before they
        // start.
        viewModel.serviceId = service.id
        viewModel.serviceDetailAction.start("")
        viewModel.getDataAction.start(service.name)
    }

    private fun reloadService() {
        val isMine = service.user?.isMine() == true
        btnShare.goneIf(isMine)
        btnMore.goneIf(isMine)
        btnEdit.goneIf(!isMine)

        service.user.also { u ->
            loadAvatar(imgAvatar, u?.avatar, gender = u?.gender, sub = "mthumb")
            txtUserName.text = u?.remark()
            u?.decorateBadges(txtUserName, imgVip)
            txtUserActive.text = TimeUtil.fromNowActive(u?.last_active ?: 0.0)
        }

        // The review title wins when present; otherwise a nonzero take_status gives "休息中". For
        // example, an empty review title with take_status 1 shows "休息中", while take_status 0 gives
        // an empty string that hides txtStatus.
        val status = service.reviewStatusTitle.ifEmpty {
            if (service.take_status == 0) {
                ""
            } else {
                "休息中"
            }
        }
        txtStatus.goneIf(status.isEmpty())
        txtStatus.text = status
        txtTitle.text = service.name
        txtDesc.text = service.description
        txtDesc.goneIf(service.description.isNullOrEmpty())
        // Uses the default locale, so the decimal separator follows the device.
        txtStar.text = String.format("%.1f", service.star)
        txtOrderCount.text = if (service.order_number > 0) {
            "接单量 ${service.order_number}"
        } else {
            ""
        }
        txtPrice.text = "${service.price.formatPrice()}币/单"
        // 设置评分框的宽度
        imgStar.layoutParams = imgStar.layoutParams.also {
            // The star strip is clipped in proportion to the rating: a star of 4.0 gives 63.dp ×
            // 0.8, truncated to an int.
            it.width = (63.dp * (service.star / 5.0)).toInt()
        }

        // The setter rebuilds one image view per attachment, and notifyDataSetChanged together
        // with POSITION_NONE makes the pager recreate every page.
        attachmentAdapter.attachments = service.attachment ?: listOf()
        attachmentAdapter.notifyDataSetChanged()

        txtCommentCount.text = "全部评论(${service.comment_count})"
    }

    private fun shareAction() {
        // Without share data the button does nothing.
        service.share?.let {
            val web = UMWeb(it.link).apply {
                title = it.title
                description = it.desc
                setThumb(UMImage(this@ServiceActivity, getFinalUrl(it.thumb, size = "mthumb")))
            }
            // The trailing callback opens the QR code screen for this service.
            UMShare.shareWeb(this, web, true, service) {
                ServiceQrCodeActivity.start(this, service)
            }
        }
    }

    private fun editAction() {
        // Index 0 opens the editor, and the only other item leads to the delete confirmation
        // instead of deleting right away.
        AlertDialog.Builder(this).setItems(arrayOf("编辑", "删除")) { _, index ->
            if (index == 0) {
                EditServiceActivity.start(this, service)
            } else {
                deleteService()
            }
        }.show()
    }

    private fun sendMessage() {
        service.user?.let { u ->
            BaseChatActivity.start(this, u)
        }
    }

    private fun orderAction() {
        CreateOrderActivity.start(this, service, quickOrderId = quickOrderId)
    }

    private fun moreAction() {
        // There is only one item, so the index is ignored.
        AlertDialog.Builder(this).setItems(arrayOf("举报")) { _, _ ->
            FeedbackActivity.start(this, service.id, "service")
        }.show()
    }

    private fun deleteService() {
        AlertDialog.Builder(this).setTitle("删除")
            .setMessage("服务将永远删除，无法找回")
            .setPositiveButton("确定") { _, _ ->
                viewModel.deleteServiceAction.start("")
            }.setNegativeButton("取消", null).show()
    }

    /**
     * Gives the preview the area of the root content child below the top bar, with top = screen y
     * + topBar height and bottom = screen y + the child's height. For example, y = 60, a top bar
     * of 120 and a height of 1800 give top 180 and bottom 1860. The `!!` calls throw if the
     * content view has no child.
     */
    override fun visibleRectOnScreen(): Rect {
        val location = IntArray(2)
        (findViewById<View>(android.R.id.content) as? ViewGroup)?.getChildAt(
            0
        )!!.getLocationOnScreen(location)
        val top = location[1] + topBar.height
        val bottom = location[1] + (findViewById<View>(android.R.id.content) as? ViewGroup)?.getChildAt(
            0
        )!!.height
        return Rect(
            0,
            top,
            (findViewById<View>(android.R.id.content) as? ViewGroup)?.getChildAt(0)!!.right,
            bottom
        )
    }

    inner class ServiceAttachmentPageAdapter : PagerAdapter() {
        /**
         * Assigning a list also replaces imageViews, so both lists keep the same size and order.
         */
        var attachments = listOf<Attachment>()
            set(value) {
                field = value
                imageViews = value.map { CoverImageView(this@ServiceActivity, null) }
            }

        var imageViews = listOf<CoverImageView>()
        /**
         * The page count comes from the prebuilt views, which match the attachments one to one.
         */
        override fun getCount() = imageViews.size

        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return view == `object`
        }

        /**
         * Returns a view built in advance rather than inflating a new one, so each position always
         * maps to the same view instance.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val attachmentView = imageViews[position]
            // A tap wraps every attachment as SmMedia with the owner's nickname as a watermark and
            // opens the preview at this position. When the preview closes, the callback moves the
            // pager to the last viewed index without animation and returns that page's image view
            // for the exit transition.
            attachmentView.onClick {
                val attachments = attachments.map {
                    SmMedia.fromAttachment(it).apply { waterMark = "昵称:${service.user?.nickname}" }
                }
                PhotoPreviewDialog.newInstance(ArrayList(attachments), position)
                    .show(this@ServiceActivity,
                        attachmentView.imageView,
                        {
                            viewPager.setCurrentItem(it, false)
                            return@show PhotoPreviewDialog.PreviewFinishOptions(imageViews[it].imageView, 1f)
                        })
            }
            // Each page is drawn as a square whose side is the screen width less 40dp.
            val size = screenWidth() - 40.dp
            attachmentView.setAttachment(
                attachments[position],
                displayWidth = size, displayHeight = size
            )
            container.addView(attachmentView)
            return attachmentView
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            container.removeView(`object` as ViewGroup)
        }

        override fun getItemPosition(`object`: Any): Int {
            // Forces the pager to drop and rebuild every page after notifyDataSetChanged, which
            // the attachments setter relies on.
            return POSITION_NONE
        }
    }

    /**
     * Row 0 is the comment header and row n shows dataList item n − 1, so the service list is
     * shifted down by one.
     */
    inner class ServiceCommentAdapter(context: Context) : BaseAdapter<Service>(context) {
        /**
         * While this stays null, getItemCount returns 0 and nothing is shown, not even the header.
         */
        var comments: List<ServiceComment>? = null
        /**
         * Returns the view type itself, which getItemViewType sets to a layout id.
         */
        override fun getConvertView(viewType: Int): Any {
            return viewType
        }

        override fun getItemViewType(position: Int) = when (position) {
            0 -> R.layout.layout_service_header
            else -> R.layout.item_home_service
        }

        override fun onBindViewHolder(holder: BaseAdapter.ViewHolder, position: Int) {
            val item = holder.itemView
            when (holder.itemViewType) {
                R.layout.layout_service_header -> {
                    // An empty, non-null list shows the empty placeholder; a null list never
                    // reaches here because the row count is then 0.
                    if (comments?.isEmpty() == true) {
                        item.findViewById<LinearLayout>(R.id.empty_group).visible()
                        item.findViewById<LinearLayout>(R.id.comment_group).gone()
                    } else {
                        item.findViewById<LinearLayout>(R.id.empty_group).gone()
                        item.findViewById<LinearLayout>(R.id.comment_group).visible()

                        val commentLayout1 = item.findViewById<View>(R.id.comment_1)
                        // Shows the first comment; the second slot appears only when a comment
                        // exists at index 1, and is hidden otherwise so a recycled header does not
                        // keep it.
                        setCommentView(commentLayout1, comments!!.first())

                        var setSecondComment = false
                        comments!!.getOrNull(1)?.let {
                            setSecondComment = true
                            item.findViewById<View>(R.id.comment_2).visible()
                            val commentLayout2 = item.findViewById<View>(R.id.comment_2)
                            setCommentView(commentLayout2, it)
                        }
                        if (!setSecondComment) {
                            item.findViewById<View>(R.id.comment_2).gone()
                        }
                    }

                    // The "more services" label is hidden when there are no other services.
                    item.findViewById<TextView>(R.id.tvMoreService).goneIf(dataList.isEmpty())

                    val look_more = item.findViewById<FrameLayout>(R.id.look_more)
                    look_more.onClick {
                        ServiceCommentsActivity.start(item.context, service.id)
                    }
                }

                R.layout.item_home_service -> {
                    item.findViewById<LinearLayout>(R.id.viewAvatar)
                        .clipCorner(8.dp)
                    // Subtracts one for the header row; this local service shadows the activity's
                    // field inside this branch.
                    val service = getItem(position - 1) as Service
                    item.context.loadAvatar(
                        item.findViewById(R.id.imgAvatar),
                        service.user?.avatar, gender = service.user?.gender,
                        sub = "mthumb"
                    )
                    item.findViewById<HtmlTextView>(R.id.txtDesc)
                        .goneIf((service.description ?: "").trim().isEmpty())
                    item.findViewById<HtmlTextView>(R.id.txtDesc).text = service.description
                    item.findViewById<HtmlTextView>(R.id.txtTitle).text = service.name
                    item.findViewById<HtmlTextView>(R.id.txtName).text = service.user?.remark()
                    item.findViewById<TextView>(R.id.txtStar).text =
                        String.format("%.1f", service.star)
                    item.findViewById<TextView>(R.id.txtOrderCount).text =
                        if (service.order_number > 0) {
                            "接单量 ${service.order_number}"
                        } else {
                            ""
                        }
                    // Without a last-active time, the text is cleared so a recycled row does not
                    // show another service's value.
                    service.user?.last_active?.let { last_active ->
                        item.findViewById<TextView>(R.id.txtLastActive)
                            .text = TimeUtil.fromNowActive(last_active, withPrefix = true)
                    } ?: kotlin.run {
                        item.findViewById<TextView>(R.id.txtLastActive).text = null
                    }

                    item.findViewById<TextView>(R.id.txtPrice).text =
                        "${service.price.formatPrice()}币/单"
                    item.findViewById<TextView>(R.id.txtRest)
                        .goneIf(service.take_status == 0)
                    // Opens another instance of this screen for the tapped service.
                    item.onClick { ServiceActivity.start(item.context, service) }
                    item.findViewById<LinearLayout>(R.id.viewAvatar).onClick {
                        service.user?.let {
                            UserDetailActivity.start(item.context, it)
                        }
                    }
                }
            }
        }

        // 1 或 2 都设置
        private fun setCommentView(commentLayout1: View, c: ServiceComment) {
            commentLayout1.context.loadAvatar(
                commentLayout1.findViewById(R.id.iv_avatar),
                c.avatar, gender = "b", sub = "mthumb"
            )
            commentLayout1.findViewById<TextView>(R.id.tv_nickname).text = c.nickname
            commentLayout1.findViewById<LinearLayout>(R.id.imgStar).layoutParams =
                commentLayout1.findViewById<LinearLayout>(R.id.imgStar).layoutParams
                    .also {
                        it.width = (63.dp * ((c.star ?: 0f) / 5.0)).toInt()
                    }
            commentLayout1.findViewById<TextView>(R.id.tv_comment_content).text = c.content
            commentLayout1.findViewById<TextView>(R.id.tv_last_active).text =
                TimeUtil.fromNow((c.created_at ?: 0.0).toLong())
        }

        override fun getItemCount(): Int {
            // Once comments is set, even to an empty list, the header is added: three services
            // give four rows.
            return if (comments == null) {
                0
            } else {
                super.getItemCount() + 1
            }
        }
    }

    companion object {
        /**
         * Puts the extras that onCreate reads, and adds the optional intent flag only when one is
         * given.
         */
        fun start(
            context: Context, service: Service, quickOrderId: String? = null,
            isCreated: Boolean = false, flag: Int? = null
        ) {
            val intent = Intent(context, ServiceActivity::class.java)
            intent.putExtra("service", service)
            intent.putExtra("is_created", isCreated)
            intent.putExtra("quick_order_id", quickOrderId)
            if (flag != null) {
                intent.addFlags(flag)
            }
            context.startActivity(intent)
        }
    }
}
