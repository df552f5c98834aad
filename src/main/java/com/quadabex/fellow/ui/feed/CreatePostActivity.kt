/*
 * Gathers a post's text, media, optional location, circle and link card, then hands them to the
 * view model's createPostAction and closes the screen once a post comes back. onCreate reads the
 * circle and tip extras, wires the buttons and starts the link-card request. Location and circle
 * are replaced from two picker screens through onActivityResult, and each change is followed by a
 * refresh of its button label. Media live only in the adapter's dataList, which pickerImage
 * appends to and the delete icons trim; submit reads that list together with the link held by
 * viewLink.
 */
package com.quadabex.fellow.ui.feed

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.quadabex.fellow.OnPostCreated
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.base.BaseActivity
import com.quadabex.fellow.ext.clipCorner
import com.quadabex.fellow.ext.goneIf
import com.quadabex.fellow.ext.invisible
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.ext.visible
import com.quadabex.fellow.ext.visibleIf
import com.quadabex.fellow.model.CheckInLocation
import com.quadabex.fellow.model.Circle
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.fellow.ui.feed.location.ChooseLocationActivity
import com.quadabex.fellow.util.ImagePicker
import com.quadabex.fellow.util.MimeType
import com.quadabex.fellow.util.ToastUtil
import com.quadabex.sm.ui.adapter.BaseAdapter
import com.quadabex.taowo.R
import kotlinx.android.synthetic.main.activity_create_post.*
import kotlinx.android.synthetic.main.item_media_add.view.*
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.dip

/**
 * 发布动态: text, up to nine pictures or one video, an optional shared link, location and circle.
 * Extras: "circle" (Circle) and "info" (a tip) when posting from a circle, or one of the share keys
 * below, whose value is sent to get the link card.
 */
class CreatePostActivity : BaseActivity<CreatePostViewModel>() {

    companion object {
        /**
         * Caps the number of media; it sets both how many more the picker may return and when the
         * trailing add cell disappears.
         */
        private const val MAX_MEDIA = 9
        /**
         * The two request codes tell the location and circle picker results apart in
         * onActivityResult.
         */
        private const val REQUEST_LOCATION = 1001
        private const val REQUEST_CIRCLE = 1002

        /**
         * The extras UMShare.shareToPost sets; each is also the parameter name of the link query.
         */
        private val SHARE_KEYS = arrayOf("service_id", "user_id", "fm", "group_id", "gift_id")
    }

    val adapter by lazy { MediaAddAdapter(this) }
    private var location: CheckInLocation? = null
    private var circle: Circle? = null

    override fun bindViewModel() {
        super.bindViewModel()
        viewModel.createPostAction.configUI(this)
        viewModel.createPostAction.data.observe(this) {
            // Only a non-null post counts as success; it is then posted as OnPostCreated on the
            // default EventBus before the toast and finish.
            if (it != null) {
                EventBus.getDefault().post(OnPostCreated(it))
                ToastUtil.showInfo("发布成功")
                finish()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_post)
        tvTitle.text = "发布动态"
        circle = intent.getParcelableExtra("circle")
        // The tip may be absent, so a null or empty value hides tvInfo instead of leaving an empty
        // row.
        intent.getStringExtra("info").let {
            tvInfo.text = it
            tvInfo.visibleIf(!it.isNullOrEmpty())
        }
        recyclerView.adapter = adapter
        // Run once at start so the buttons show their placeholders, or the circle passed in the
        // extras.
        refreshLocation()
        refreshCircle()

        btnTitleRight.onClick { submit() }
        btnLocation.onClick {
            startActivityForResult(Intent(this, ChooseLocationActivity::class.java), REQUEST_LOCATION)
        }
        btnCircle.onClick {
            startActivityForResult(Intent(this, ChoosePostCirclesActivity::class.java), REQUEST_CIRCLE)
        }
        loadShareLink()
    }

    // A shared service, user, room, group or gift is shown as a link card from the server.
    private fun loadShareLink() {
        val extras = intent.extras ?: return
        // Only the first key in SHARE_KEYS order with a non-null extra is used; with both "fm" and
        // "gift_id" present, only fm is sent. With none, no request is made.
        val key = SHARE_KEYS.firstOrNull { extras.get(it) != null } ?: return
        compositeDisposable.add(
            ApiService.api.getPostLink(mapOf(key to extras.get(key)!!))
                .compose(RxSchedulers.ioMapMain())
                .subscribe({
                    // The card is kept on viewLink, and submit reads it back from there.
                    viewLink.link = it
                }, {
                    ToastUtil.showError(it.message ?: it.toString())
                })
        )
    }

    private fun refreshLocation() {
        btnLocation.text = location?.name ?: "所在位置"
    }

    private fun refreshCircle() {
        btnCircle.text = circle?.name?.let { "同步到圈子：$it" } ?: "同步到圈子"
    }

    private fun submit() {
        val content = et_content.text.toString().trim()
        val link = viewLink.link
        // A post needs trimmed text, media or a link; text of spaces alone counts as empty.
        if (content.isEmpty() && adapter.dataList.isEmpty() && link == null) {
            ToastUtil.showInfo("请输入内容或添加图片")
            return
        }
        // The attachment is copied into a new list, so later edits to the adapter do not change
        // the request; optional keys are added only when set.
        val params = hashMapOf<String, Any>(
            "content" to content,
            "attachment" to ArrayList<LocalMedia>(adapter.dataList)
        )
        location?.let { params["location"] = it }
        circle?.let { params["circle_id"] = it.id }
        link?.let { params["links"] = listOf(it.toDict()) }
        viewModel.createPostAction.start(params)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick or a result without data keeps the current location and circle.
        if (resultCode != Activity.RESULT_OK || data == null) return
        when (requestCode) {
            REQUEST_LOCATION -> {
                // If the extra is missing, location becomes null and the label falls back to its
                // placeholder.
                location = data.getParcelableExtra(ChooseLocationActivity.RESULT_CHECK_IN_LOCATION)
                refreshLocation()
            }
            REQUEST_CIRCLE -> {
                circle = data.getParcelableExtra(ChoosePostCirclesActivity.RESULT_CIRCLE)
                refreshCircle()
            }
        }
    }

    /**
     * An empty list allows any media, but once something is chosen only images are offered. The
     * count is what is left of nine: with 3 pictures, up to 6 more.
     */
    fun pickerImage() {
        // Pictures fill the remaining slots; a video is picked alone.
        ImagePicker.pickImage(
            this@CreatePostActivity,
            if (adapter.dataList.isEmpty()) PictureMimeType.ofAll() else PictureMimeType.ofImage(),
            MAX_MEDIA - adapter.dataList.size
        ) {
            // Any video in the result means only that first video is added and the pictures picked
            // with it are dropped.
            val video = it.firstOrNull { media -> MimeType.isVideo(media.mimeType) }
            adapter.addList(if (video != null) arrayListOf(video) else ArrayList(it))
        }
    }

    inner class MediaAddAdapter(context: Context) : BaseAdapter<LocalMedia>(context) {
        override fun getConvertView(viewType: Int) = R.layout.item_media_add

        /**
         * Four pictures give 5 cells (the add cell is the fifth), nine give 9, and one video gives
         * 1.
         */
        override fun getItemCount(): Int {
            // A video stands alone; pictures keep a trailing add cell until the ninth.
            return if (MimeType.isVideo(dataList.firstOrNull()?.mimeType)) 1 else if (dataList.size < MAX_MEDIA) super.getItemCount() + 1 else super.getItemCount()
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            with(holder.itemView) {
                iv_picture.setBackgroundColor(Color.parseColor("#F5F6FA"))
                // Positions at or past dataList.size are the add cell.
                txtAdd.visibleIf(position + 1 > dataList.size)
                if (position + 1 > dataList.size) {
                    iv_picture.clipCorner(0)
                    iv_picture.scaleType = ImageView.ScaleType.FIT_XY
                    iv_picture.setImageResource(R.mipmap.report_pic_add)
                    iv_del.invisible()
                    video_icon.goneIf(true)
                    onClick { this@CreatePostActivity.pickerImage() }
                } else {
                    iv_picture.clipCorner(context.dip(6))
                    val lm = getItem(position)
                    iv_picture.scaleType = ImageView.ScaleType.CENTER_CROP
                    iv_del.visible()
                    video_icon.goneIf(!MimeType.isVideo(lm.mimeType))
                    Glide.with(context)
                            .load(lm.path)
                            .into(iv_picture)
                    setOnClickListener(null)
                    // The position is read at click time, because earlier removals shift the
                    // positions of later items.
                    iv_del.onClick { remove(holder.adapterPosition) }
                }
            }
        }
    }
}
