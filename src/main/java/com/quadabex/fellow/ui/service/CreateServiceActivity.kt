/*
 * Runs the screen for creating a service. The user picks a channel through ChooseChannelActivity,
 * enters a title, price and description, and collects attachments in a grid. onActivityResult
 * stores the chosen channel in the view model, and createPost reads it from there. createPost
 * checks the inputs, builds a parameter map and starts createOrUpdateServiceAction. bindViewModel
 * observes that action: on success it opens ServiceActivity, posts a created or updated event and
 * finishes, and on failure it shows a dialog or a toast. Attachments come from ImagePicker or
 * RecorderFragment and are added to AddAttachAdapter, whose last cell is an add button while it
 * holds fewer than nine items.
 */
package com.quadabex.fellow.ui.service

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.quadabex.fellow.OnServiceCreated
import com.quadabex.fellow.OnServiceUpdated
import com.quadabex.fellow.api.NetworkException
import com.quadabex.fellow.base.BaseActivity
import com.quadabex.fellow.ext.captureException
import com.quadabex.fellow.ext.clipCorner
import com.quadabex.fellow.ext.gone
import com.quadabex.fellow.ext.invisible
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.ext.visible
import com.quadabex.fellow.ext.visibleIf
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.model.Attachment
import com.quadabex.fellow.model.toAttachment
import com.quadabex.fellow.text.CashierInputFilter
import com.quadabex.fellow.util.loadImage
import com.quadabex.fellow.util.ImagePicker
import com.quadabex.fellow.util.ToastUtil
import com.quadabex.fellow.widget.CommonDialog
import com.quadabex.fellow.widget.photoPreview.PhotoPreviewDialog
import com.quadabex.sm.ui.adapter.BaseAdapter
import com.quadabex.taowo.R
import com.quadabex.fellow.ui.live.StreamAuthActivity
import kotlinx.android.synthetic.main.activity_create_service.*
import kotlinx.android.synthetic.main.item_media_add.view.*
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.dip
import java.math.BigDecimal
import java.util.UUID

open class CreateServiceActivity : BaseActivity<CreateServiceViewModel>() {
    companion object {
        /**
         * Request code that onActivityResult matches to read the channel returned by
         * ChooseChannelActivity.
         */
        const val REQ_CHOOSE_CHANNEL = 100
    }


    /**
     * Built on first access; onCreate attaches it to recyclerView, and createPost checks its
     * dataList and sends it as the attachment list.
     */
    val adapter: AddAttachAdapter by lazy {
        AddAttachAdapter(this)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_service)
        tvTitle.text = "创建服务"
        tv_channel.setOnClickListener {
            chooseChannel()
        }
        recyclerView.adapter = adapter
        et_price.filters = arrayOf(CashierInputFilter())
        btn_create.onClick {
            createPost()
        }
        et_title.addTextChangedListener(object :TextWatcher{
            override fun afterTextChanged(s: Editable?) {
               // Counts the trimmed text, so outer spaces are not counted; for example, " ab "
               // shows 2 against 20.
               tv_title_count.text = "（${s!!.trim().length}/20）"
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
        tv_demo.onClick{
            // onActivityResult shows this button only for a channel with a non-empty demo, which
            // opens here in a photo preview.
            val url =  viewModel.channel!!.demo
            PhotoPreviewDialog.newInstance(Attachment(url = url),"").show(this, null)
        }
         CacheManager.refreshConfig()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled result leaves the previous channel and views as they were.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                REQ_CHOOSE_CHANNEL -> {
                    // The returned channel replaces the view model's channel. The title row and
                    // field are shown only when its category is 10, and createPost uses the same
                    // test to choose between the typed title and the channel name.
                    viewModel.channel = data?.getParcelableExtra("channel")
                    tv_channel.text = viewModel.channel?.name
                    title_layout.visibleIf(viewModel.channel?.category==10)
                    et_title.visibleIf(viewModel.channel?.category==10)
                    tv_demo.visibleIf(viewModel.channel!!.demo.isNullOrEmpty().not())

                }
            }

        }
    }

    override fun bindViewModel() {
        super.bindViewModel()
        viewModel.createOrUpdateServiceAction.configUI(this, false, false)
        viewModel.createOrUpdateServiceAction.data.observe(this, Observer { service ->
            run {
                if (service != null) {
                    // Passes FLAG_ACTIVITY_CLEAR_TOP along with the new service to
                    // ServiceActivity.start.
                    ServiceActivity.start(
                        this,
                        service,
                        null,
                        true,
                        Intent.FLAG_ACTIVITY_CLEAR_TOP
                    )
                    // A null or empty serviceId means a new service was made, so OnServiceCreated
                    // is posted; otherwise OnServiceUpdated is posted.
                    if ( viewModel.serviceId.isNullOrEmpty()){
                        EventBus.getDefault().post(OnServiceCreated(service))
                    }else{
                        EventBus.getDefault().post(OnServiceUpdated(service))
                    }
                    finish()
                }
            }
        })
        viewModel.createOrUpdateServiceAction.error.observe(this, Observer { throwable ->
            run {
                if (throwable != null) {
                    // Error code 3010 gets a dialog whose right button opens StreamAuthActivity,
                    // and any other error becomes a toast. Both paths then pass the message to
                    // captureException.
                    if (throwable is NetworkException && throwable.code == 3010) {
                        CommonDialog.show(this, content = throwable.message, txtRight = "去认证") {
                            startActivity(Intent(this, StreamAuthActivity::class.java))
                        }
                    }else{
                        ToastUtil.showError(throwable.message)
                    }
                    captureException("create service error = ${throwable.message}")
                }
            }
        })
    }

    open fun chooseChannel() {
        startActivityForResult(
            Intent(this, ChooseChannelActivity::class.java),
            REQ_CHOOSE_CHANNEL
        )
    }

    /**
     * Checks run in order and stop at the first failure with an error toast: a channel is chosen,
     * a title is present when isOther() is true, at least one attachment exists, and the price is
     * non-empty.
     */
    private fun createPost() {
        val channel = viewModel.channel
        if (channel == null) {
            ToastUtil.showError("请选择服务类型")
            return
        }
        val title = et_title.text.toString().trim()
        if (channel?.isOther()==true &&  title.isEmpty()) {
            ToastUtil.showError("请输入服务标题")
            return
        }
        val list = adapter.dataList
        if (list.isNullOrEmpty()) {
            ToastUtil.showError("请上传服务材料")
            return
        }
        val price = et_price.text.toString().trim()
        if (price.isEmpty()) {
            ToastUtil.showError("请输入价格")
            return
        }
        // The price is sent in hundredths as an integer. For example, "12.5" becomes 1250, and
        // "12.345" becomes 1234 because toBigInteger drops the fraction.
        val priceNumber = BigDecimal(price)
        // client_id is a new random UUID on every call. take_status is 0 when the switch is on and
        // 1 when it is off. name is the typed title only for category 10 and the channel name
        // otherwise.
        val params = hashMapOf<String,Any?>(
            "channel_id" to viewModel.channel!!.id,
            "price" to priceNumber.multiply(BigDecimal(100)).toBigInteger(),
            "client_id" to UUID.randomUUID().toString(),
            "name" to if (channel.category != 10) channel.name else title,
            "description" to et_desc.text.toString().trim(),
            "take_status" to if (switch_take_status.isChecked) 0 else 1,
            "attachment" to adapter.dataList
        )
        viewModel.createOrUpdateServiceAction.start(params)
    }

    /**
     * Limits the selection to the free slots, so with 4 attachments up to 5 more can be picked;
     * each result becomes an Attachment and is appended.
     */
    fun pickerImage() {
        ImagePicker.pickImage(
            this, PictureMimeType.ofAll(),
            9 - adapter.dataList.size,
            maxVideoSelectNum = 9
        ) { imageList: List<LocalMedia> ->
            adapter.addList(ArrayList(imageList.map { localMedia -> localMedia.toAttachment() }))
        }
    }

    /**
     * Opens RecorderFragment and appends one audio attachment for each recording it reports back.
     */
    fun pickerAudio() {
        RecorderFragment().run {
            recordCallback = { localMedia: LocalMedia ->
                adapter.add(localMedia.toAttachment())
            }
            show(this@CreateServiceActivity)
        }
    }


    /**
     * Grid adapter for the attachment list. Its item count and binding share the same rule: below
     * nine items, the position after the last item is the add cell.
     */
    inner class AddAttachAdapter(context: Context) : BaseAdapter<Attachment>(context) {
        override fun getConvertView(viewType: Int): Any {
            return R.layout.item_media_add
        }

        // One extra slot for the add button while below the limit
        override fun getItemCount(): Int {
            // For example, 3 attachments give 4 cells with the last one as the add cell, while 9
            // attachments give 9 cells and no add cell.
            val count = super.getItemCount()
            return if (count < 9) return count + 1 else {
                count
            }
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val view = holder.itemView
            // The add label appears only on the extra last cell, never on an attachment cell.
            view.txtAdd.visibleIf(dataList.size < 9 && position == itemCount - 1)
            // Below nine items the last position is the add cell; at nine items, every position is
            // an attachment and the else branch below handles them.
            if (dataList.size < 9) {
                when (position) {
                    itemCount - 1 -> {
                        // Views are recycled, so this branch resets the image, background, delete
                        // icon, corner clip and click listener that an attachment binding may have
                        // set.
                        view.iv_picture.setImageResource(R.mipmap.report_pic_add)
                        view.iv_picture.setBackgroundResource(0)
                        view.iv_del.invisible()
                        view.iv_picture.clipCorner(view.context.dip(0))
                        // Tapping the add cell offers two choices: index 0 opens the image and
                        // video picker, and any other index opens the audio recorder.
                        view.setOnClickListener {
                            val list = arrayOf("上传照片或视频", "上传语音")
                            AlertDialog.Builder(view.context)
                                .setItems(list) { dialog, which ->
                                    when (which) {
                                        0 -> {
                                            pickerImage()
                                        }
                                        else -> {
                                            pickerAudio()
                                        }
                                    }
                                }.show()
                        }
                        view.video_icon.gone()
                    }
                    else -> {
                        view.iv_del.visible()
                        val item = getItem(position)
                        // The video badge shows only for video items and is hidden in the add
                        // cell.
                        view.video_icon.visibleIf(item.isVideo())
                        view.iv_picture.clipCorner(view.context.dip(4))
                        view.iv_picture.setBackgroundColor(Color.parseColor("#ECF2FF"))
                        view.iv_del.setOnClickListener {
                            // Removes the item at the position captured when this cell was bound.
                            remove(position)
                        }
                        // Audio shows a fixed centred icon. Video loads its thumbnail, or its path
                        // when there is no thumbnail, and other items load from url; both are
                        // cropped.
                        if (item.isAudio()) {
                            view.iv_picture.setImageResource(R.mipmap.piv_voice)
                            view.iv_picture.scaleType = ImageView.ScaleType.CENTER
                        } else if (item.isVideo()) {
                            view.context.loadImage(
                                view.iv_picture,
                                item.thumbnail ?: item.path
                            )
                            view.iv_picture.scaleType = ImageView.ScaleType.CENTER_CROP
                        } else {
                            view.context.loadImage(view.iv_picture, item.url)
                            view.iv_picture.scaleType = ImageView.ScaleType.CENTER_CROP
                        }
                        // Clears the listener an add-cell binding may have left, so tapping an
                        // attachment does nothing.
                        view.setOnClickListener(null)
                    }
                }
            } else {
                // Same rendering as the attachment branch above, used when all nine slots are
                // filled and no add cell exists.
                view.iv_del.visible()
                val item = getItem(position)
                view.video_icon.visibleIf(item.isVideo())
                view.iv_picture.clipCorner(view.context.dip(4))
                view.iv_picture.setBackgroundColor(Color.parseColor("#ECF2FF"))
                view.iv_del.setOnClickListener { remove(position) }
                if (item.isAudio()) {
                    view.iv_picture.setImageResource(R.mipmap.piv_voice)
                    view.iv_picture.scaleType = ImageView.ScaleType.CENTER
                } else if (item.isVideo()) {
                    view.context.loadImage(view.iv_picture, item.thumbnail ?: item.path)
                    view.iv_picture.scaleType = ImageView.ScaleType.CENTER_CROP
                } else {
                    view.context.loadImage(view.iv_picture, item.url)
                    view.iv_picture.scaleType = ImageView.ScaleType.CENTER_CROP
                }
                view.setOnClickListener(null)
            }
        }
    }
}
