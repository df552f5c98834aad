/*
 * Lets the user edit a group's name, bio and photos, then sends the changes to the server. The
 * group arrives as an intent extra, and refreshGroup fills the form from it. The mutable photos
 * list is the one model shared by the grid adapter, the drag callback and saveProfile. In that
 * list the "add" entry stands for the picker cell rather than a photo. Every change to photos must
 * be followed by refreshPhotos or a notify call so the grid stays in step. saveProfile validates
 * the form, encodes local images, calls editGroup, broadcasts the updated group on EventBus and
 * closes the screen.
 */
package com.quadabex.fellow.ui.group

import android.content.Context
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

import com.luck.picture.lib.config.PictureMimeType
import com.makeramen.roundedimageview.RoundedImageView
import com.quadabex.fellow.GroupEvent
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.base.BaseActivity
import com.quadabex.fellow.base.NoViewModel
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.ext.gone
import com.quadabex.fellow.ext.visible
import com.quadabex.fellow.model.DataGroup
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.fellow.ui.X5WebActivity
import com.quadabex.fellow.util.Base64Utils
import com.quadabex.fellow.util.FileUtil
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.fellow.util.ImagePicker
import com.quadabex.fellow.util.ToastUtil
import com.quadabex.fellow.widget.ActionSheetDialog
import com.quadabex.fellow.widget.SheetItem
import com.quadabex.taowo.R

import io.reactivex.Observable

import java.io.File
import java.util.Collections

import kotlinx.android.synthetic.main.activity_group_edit.*

import org.greenrobot.eventbus.EventBus

class GroupEditActivity : BaseActivity<NoViewModel>() {
    companion object {
        private const val EXTRA_GROUP = "extra_group"
        /**
         * Puts the group into the intent as a parcelable extra under EXTRA_GROUP, which onCreate
         * reads back; this is the way to open the screen with the extra set.
         */
        fun start(context: Context, group: DataGroup) {
            Intent(context, GroupEditActivity::class.java).apply {
                putExtra(EXTRA_GROUP, group)
            }.let { context.startActivity(it) }
        }
    }

    private lateinit var adapter: PhotoAdapter
    /**
     * Holds remote URLs (starting with "http"), local cropped file paths, and at most one "add"
     * entry. The adapter, the drag callback and saveProfile all index into it directly.
     */
    var photos = arrayListOf<String>()
    private lateinit var group: DataGroup
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_group_edit)
        // The extra must be present, since the non-null assertion throws otherwise.
        group = intent.getParcelableExtra(EXTRA_GROUP)!!
        initViews()
    }

    private fun initViews() {
        btnSave.visible()
        layoutContent.visible()
        progress.gone()
        adapter = PhotoAdapter(this)
        gridPhotos.adapter = adapter
        // Four spans here match the four columns of the GridLayoutManager set just below.
        val itemDecoration =
            NGridItemDecoration.Builder().spanCount(4).horizontalDivider(GradientDrawable())
                .horizontalSpaceSize(5.dp).verticalSpaceSize(5.dp).verticalDivider(GradientDrawable()).build()
        gridPhotos.layoutManager = GridLayoutManager(this, 4)
        gridPhotos.addItemDecoration(itemDecoration)
        // Attaches drag-to-reorder; the callback only moves items and turns swiping off.
        val itemTouchHelper = ItemTouchHelper(PhotoDragCallback())
        itemTouchHelper.attachToRecyclerView(gridPhotos)
        refreshGroup()
    }

    /**
     * Rebuilds photos and the form from the current group. Pending review values win field by
     * field, so an in_review with a null name still shows group.name.
     */
    private fun refreshGroup() {
        photos.clear()
        viewReviewStatus.gone()
        btnGuide.gone()
        if (group.in_review != null) {
            etName.setText(group.in_review!!.name ?: group.name)
            etBio.setText(group.in_review!!.bio ?: group.bio)
            photos.addAll(group.in_review!!.photos ?: arrayListOf())
            // A non-empty reject reason shows the review-status banner and the guide button.
            if (!group.in_review!!.reject.isNullOrEmpty()) {
                viewReviewStatus.visible()
                tvReviewStatus.text = group.in_review!!.reject
                btnGuide.visible()
            }
        } else {
            etName.setText(group.name)
            etBio.setText(group.bio)
        }
        // Falls back to the published photos when there is no pending review or its photo list is
        // null or empty.
        if (photos.isEmpty()) {
            photos.addAll(group.photos ?: arrayListOf())
        }
        refreshPhotos()
    }


    fun refreshPhotos() {
        // "add" is the placeholder cell used to pick another photo
        if (photos.size < 8) {
            if (!photos.contains("add")) {
                photos.add("add")
            }
        }
        adapter.notifyDataSetChanged()
    }


    private fun pickImages() {
        // Only the first picked result is used, and its cropped file path is what goes into the
        // list.
        ImagePicker.pickImage(this, PictureMimeType.ofImage(), enableCrop = true) {
            it.firstOrNull()?.let {
                // Removing "add" first lets the new photo land before it; refreshPhotos then
                // appends it again at the end if there is still room.
                photos.remove("add")
                photos.add(it.cutPath)
                refreshPhotos()
            }
        }
    }

    fun saveProfile(view: View) {
        // The name must be 1 to 10 characters and the bio 15 to 300 characters; each failure shows
        // its own message.
        if (etName.text.toString().isNotEmpty() && etName.text.toString().length <= 10) {
            if (etBio.text.toString().length in 15..300) {
                showLoadingDialog(false)
                Observable.fromCallable {
                    // Work is done inside fromCallable, so the conversion runs when the chain is
                    // subscribed to, not when it is built.
                    val filterPhotos = photos.filter { it != "add" }
                    filterPhotos.map {
                        // Remote URLs are sent back unchanged, and only local files are turned
                        // into Base64 strings.
                        if (it.startsWith("http")) {
                            it
                        } else {
                            Base64Utils.getBase64AvatarStr(it)
                        }
                    }
                }.switchMap {
                    // The request body carries photos, name and bio; the photos come from the
                    // converted list in the order shown in the grid.
                    val map = mutableMapOf<String, Any>()
                    map["photos"] = it
                    map["name"] = etName.text.toString()
                    map["bio"] = etBio.text.toString()
                    ApiService.api.editGroup(group.id, map)
                }.compose(RxSchedulers.ioMapMain()).compose(
                    RxSchedulers.addObservableToCompositeDisposable(
                        compositeDisposable
                    )
                )
                    .doFinally { dismissLoadingDialog() }
                    .subscribe({
                        // Photos has not been rebuilt yet, so it still holds the local cropped
                        // paths, and those temporary files are removed here once the upload has
                        // succeeded.
                        photos.filter { it != "add" && !it.startsWith("http") }
                            .forEach { FileUtil.deleteFile(File(it)) }
                        group = it
                        EventBus.getDefault().post(GroupEvent.OnGroupUpdate(group.id, group))
                        // A non-empty review_info means the edit went to review rather than being
                        // applied at once.
                        when {
                            group.review_info.isNullOrEmpty() -> {
                                ToastUtil.showInfo("编辑成功")
                            }
                            else -> {
                                ToastUtil.showInfo("已提交审核")
                            }
                        }
                        refreshGroup()
                        finish()
                    }, {
                        it.printStackTrace()
                        ToastUtil.showError(it.message)
                    })
            } else {
                ToastUtil.showInfo("请输入15到300个字的群介绍")
            }
        } else {
            ToastUtil.showInfo("请输入10个字以内的群名称")
        }
    }

    inner class PhotoVH(var img: ImageView) : RecyclerView.ViewHolder(img)

    inner class PhotoAdapter(var context: Context) : RecyclerView.Adapter<PhotoVH>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PhotoVH {
            // Cells are built in code rather than from a layout, as square image views with
            // rounded corners.
            return SquareRoundedImageView(parent.context).apply {
                cornerRadius = 4f.dp
            }.let { PhotoVH(it) }
        }

        override fun getItemCount(): Int {
            return photos.size
        }

        override fun onBindViewHolder(holder: PhotoVH, position: Int) {
            val photo = photos[position]
            if (photo == "add") {
                holder.img.apply {
                    scaleType = ImageView.ScaleType.CENTER_CROP
                    setImageResource(R.mipmap.group_add_avatar)
                    setOnClickListener {
                        pickImages()
                    }
                }
            } else {
                holder.img.apply {
                    background = null
                    scaleType = ImageView.ScaleType.CENTER_CROP
                    GlideUtil.loadPhoto(this@PhotoAdapter.context, this, photo, "mthumb")
                }
                holder.img.setOnClickListener {
                    ActionSheetDialog.show(
                        context, arrayListOf(
                            SheetItem("删除") {
                                // A size of 2 means one photo plus the "add" cell, because "add"
                                // is always present below 8 entries. Deleting then is refused so
                                // that at least one photo remains.
                                if (photos.size == 2) {
                                    ToastUtil.showError("需要至少保留一张图片")
                                } else {
                                    if (!photo.startsWith("http")) {
                                        FileUtil.deleteFile(File(photo))
                                    }

                                    // Reads the holder's current position at click time, because
                                    // drags may have moved the item since it was bound.
                                    val index = holder.adapterPosition
                                    if (index != RecyclerView.NO_POSITION) {
                                        photos.removeAt(index)
                                    }
                                    this@GroupEditActivity.refreshPhotos()
                                }
                            }
                        )
                    )
                }
            }

        }

        /**
         * Moves one item by swapping it with each neighbour in turn. For example, 0 to 3 swaps
         * (0,1), (1,2) and (2,3), so the item ends at index 3 and the ones between shift back by
         * one.
         */
        fun itemMove(fromPosition: Int, toPosition: Int) {
            if (fromPosition < toPosition) {
                for (i in fromPosition until toPosition) {
                    Collections.swap(photos, i, i + 1);
                }
            } else {
                for (i in fromPosition downTo toPosition + 1) {
                    Collections.swap(photos, i, i - 1);
                }
            }
            notifyItemMoved(fromPosition, toPosition);
        }
    }

    inner class SquareRoundedImageView(ctx: Context) : RoundedImageView(ctx) {
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            // Passing the width spec as the height spec makes each cell as tall as it is wide.
            super.onMeasure(widthMeasureSpec, widthMeasureSpec)
        }
    }


    inner class PhotoDragCallback : ItemTouchHelper.Callback() {

        override fun getMovementFlags(
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder
        ): Int {
            val layoutPosition = viewHolder.layoutPosition
            // Dragging is off when there are fewer than 3 entries (one photo plus "add") and for
            // the "add" cell itself; the swipe flags are always 0.
            return if (photos.size < 3 || photos[layoutPosition] == "add") {
                0
            } else makeMovementFlags(
                ItemTouchHelper.UP or
                        ItemTouchHelper.DOWN or
                        ItemTouchHelper.LEFT or
                        ItemTouchHelper.RIGHT, 0
            )
        }

        override fun onMove(
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder,
            target: RecyclerView.ViewHolder
        ): Boolean {
            val adapterPosition = viewHolder.adapterPosition
            val targetPosition = target.adapterPosition
            val layoutPosition = viewHolder.layoutPosition
            // Refuses any move onto or away from the "add" cell, so it stays last and photos are
            // only reordered among themselves.
            return if (photos[targetPosition] == "add" || photos[layoutPosition] == "add") {
                false
            } else {
                adapter.itemMove(adapterPosition, targetPosition)
                true
            }
        }

        override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
            // Shrinks the picked cell slightly while it is dragged; clearView scales it back to
            // full size when the drag ends.
            if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                (viewHolder as? PhotoVH)?.img?.run {
                    clearAnimation()
                    animate().setDuration(150).scaleX(0.95f).scaleY(0.95f).start()
                }
            }
            super.onSelectedChanged(viewHolder, actionState)
        }

        /**
         * Never triggered, because getMovementFlags grants no swipe directions.
         */
        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}

        override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
            (viewHolder as? PhotoVH)?.img?.run {
                clearAnimation()
                animate().setDuration(150).scaleX(1.0f).scaleY(1.0f).start()
            }
            super.clearView(recyclerView, viewHolder)
        }
    }

    /**
     * Opens the group help page inside the app's web activity; the guide button shown for rejected
     * reviews leads here.
     */
    fun toGroupGuide(view: View) {
        X5WebActivity.jump(this, "http://www.app.example/group_help/index.html")
    }
}
