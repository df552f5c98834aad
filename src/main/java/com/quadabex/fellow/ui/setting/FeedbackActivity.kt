/*
 * One screen handles both general feedback and reports: an empty hid means feedback, otherwise
 * report, which sets the title and the success toast. The user types text and attaches up to five
 * media items through an inner adapter that adds an extra "add" tile. The submit button is enabled
 * only while trimmed text or attachments exist, and both the text watcher and the adapter observer
 * recompute this. Submitting packs hid, name, trimmed text and the adapter's list into a
 * ReportRequest and starts viewModel.reportAction. A non-null result shows a toast and closes the
 * screen.
 */
package com.quadabex.fellow.ui.setting

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.ImageView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.quadabex.fellow.base.BaseActivity
import com.quadabex.fellow.ext.clipCorner
import com.quadabex.fellow.ext.invisible
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.ext.visible
import com.quadabex.fellow.ext.visibleIf
import com.quadabex.fellow.util.ImagePicker
import com.quadabex.fellow.util.MimeType
import com.quadabex.fellow.util.ToastUtil
import com.quadabex.sm.ui.adapter.BaseAdapter
import com.quadabex.taowo.R

import kotlinx.android.synthetic.main.activity_report.*
import kotlinx.android.synthetic.main.item_media_add.view.*

import org.jetbrains.anko.dip

class FeedbackActivity : BaseActivity<FeedbackViewModel>() {

    /**
     * An empty string selects feedback mode; any other value selects report mode.
     */
    lateinit var hid: String
    lateinit var name: String

    val adapter by lazy { MediaAddAdapter(this) }

    override fun bindViewModel() {
        super.bindViewModel()
        viewModel.reportAction.configUI(this)
        viewModel.reportAction.data.observe(this) {
            // Null emissions are ignored; only a non-null result counts as success and finishes
            // the activity.
            if (it != null) {
                if (hid.isEmpty())
                    ToastUtil.showInfo("反馈成功")
                else
                    ToastUtil.showInfo("举报成功")
                finish()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // start always puts both extras (defaulting to "" and "feedback"), so these !! hold for
        // launches through it; an intent missing either extra throws here.
        hid = intent.getStringExtra(EXTRA_ID)!!
        name = intent.getStringExtra(EXTRA_NAME)!!
        setContentView(R.layout.activity_report)
        btnTitleRight.visible()
        // The button starts disabled; the text watcher and adapter observer below turn it on once
        // content exists.
        btnTitleRight.isEnabled = false
        btnTitleRight.text = "提交"
        btnTitleRight.setTextColor(ContextCompat.getColorStateList(this, R.color.selector_menu_text))
        btnTitleRight.onClick {
            val request = FeedbackViewModel.ReportRequest(hid, name, et_content.text.toString().trim(), adapter.dataList)
            // Require either some text or at least one attached image
            if (request.content.isNullOrEmpty() && adapter.dataList.isEmpty()) {
                ToastUtil.showInfo("请输入反馈内容或添加图片")
                return@onClick
            }
            viewModel.reportAction.start(request)
        }
        et_content.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
                // Tracks trimmed text or attached images, so whitespace-only input alone leaves the
                // button disabled.
                btnTitleRight.isEnabled = et_content.text.toString().trim().isNotEmpty() || adapter.dataList.isNotEmpty()
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

        })
        recyclerView.adapter = adapter
        // Only full changes and range removals update the counter and button state; other
        // notifications, such as range inserts, leave them unchanged.
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {

            override fun onChanged() {
                // The counter uses dataList.size, so the add tile is not counted; with two images
                // it reads "添加(2/5)".
                tv_media_count.text = "添加(${adapter.dataList.size}/5)"
                btnTitleRight.isEnabled = et_content.text.toString().trim().isNotEmpty() || adapter.dataList.isNotEmpty()
            }

            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
                tv_media_count.text = "添加(${adapter.dataList.size}/5)"
                btnTitleRight.isEnabled = et_content.text.toString().trim().isNotEmpty() || adapter.dataList.isNotEmpty()
            }
        })
        tvTitle.text = if (hid.isEmpty()) "意见反馈" else "举报"
    }

    companion object {
        val EXTRA_ID = "id"
        val EXTRA_NAME = "name"
        const val CIRCLE = "circle"
        const val USER = "user"
        const val POST = "post"
        const val SERVICE = "service"
        const val QUICK_ORDER = "quick_order"
        const val SNATCH_ORDER = "snatch_order"
        const val GROUP = "group"
        /**
         * The defaults open feedback mode, with an empty hid and the name "feedback".
         */
        fun start(context: Context, hid: String = "", name: String = "feedback") {
            context.startActivity(Intent(context, FeedbackActivity::class.java).putExtra(EXTRA_ID, hid).putExtra(EXTRA_NAME, name))
        }

    }

    fun pickerImage() {
        // The picker limit is the number of free slots, e.g. three attached items leave room for
        // two more; picked items are wrapped in a new ArrayList and appended.
        ImagePicker.pickImage(this@FeedbackActivity, PictureMimeType.ofAll(), 5 - adapter.dataList.size) {
            adapter.addList(ArrayList(it))
        }
    }


    /**
     * Declared inner so the add tile can call the activity's pickerImage.
     */
    inner class MediaAddAdapter(context: Context) : BaseAdapter<LocalMedia>(context) {
        override fun getConvertView(viewType: Int) = R.layout.item_media_add

        override fun getItemCount(): Int {
            // A video as the first item shows that single position with no add tile. Otherwise an
            // add tile is appended while there are fewer than five items: three images give 4
            // positions, and five give 5.
            return if (MimeType.isVideo(dataList.firstOrNull()?.mimeType)) 1 else if (dataList.size < 5) super.getItemCount() + 1 else super.getItemCount()
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            with(holder.itemView) {
                iv_picture.setBackgroundColor(Color.parseColor("#F5F6FA"))
                // A position at or past dataList.size is the add tile; with three items, position
                // 3 gives 4 > 3.
                txtAdd.visibleIf(position + 1 > dataList.size)
                if (position + 1 > dataList.size) {
                    iv_picture.clipCorner(0)
                    iv_picture.scaleType = ImageView.ScaleType.FIT_XY
                    // The add tile has no rounding, a stretched icon and no delete button, and
                    // tapping it opens the picker.
                    iv_picture.setImageResource(R.mipmap.report_pic_add)
                    iv_del.invisible()
                    onClick { this@FeedbackActivity.pickerImage() }
                } else {
                    // A media tile has 6dp rounded corners and loads its local path through Glide.
                    iv_picture.clipCorner(context.dip(6))
                    val lm = getItem(position)
                    iv_picture.scaleType = ImageView.ScaleType.CENTER_CROP
                    iv_del.visible()
                    Glide.with(context)
                            .load(lm.path)
                            .into(iv_picture)
                    // Clears a click listener the recycled view may still hold from the add-tile
                    // branch, so tapping media does not open the picker.
                    setOnClickListener(null)
                    // Deletion removes the item at the position captured when this view was bound.
                    iv_del.onClick { remove(position) }
                    setOnClickListener(null)
                }
            }
        }

    }

}
