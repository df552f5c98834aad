/*
 * Shows the user's live-room props in three collapsible grids (mounts, avatar frames and entrance
 * bars) and lets the user equip or unequip them. onCreate styles the grids, wires the header
 * toggles and calls refresh(). refresh() fetches all three lists in one request, and reloadProps
 * rebuilds each grid from MountView tiles. Tapping a tile calls back into setUse, which posts the
 * change and redraws the grids from the response. Every request is added to compositeDisposable
 * and is piped through showHUD and toastError.
 */
package com.quadabex.fellow.ui.wealth

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.base.BaseActivity
import com.quadabex.fellow.base.NoViewModel
import com.quadabex.fellow.ext.btnBg
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.ext.drawable
import com.quadabex.fellow.ext.goneIf
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.ext.showHUD
import com.quadabex.fellow.ext.toastError
import com.quadabex.fellow.ext.visibleIf
import com.quadabex.fellow.model.DataLiveMount
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.fellow.util.ToastUtil
import com.quadabex.fellow.widget.CommonDialog
import com.quadabex.fellow.widget.SimpleGridView
import com.quadabex.taowo.R

class MyLiveMountsActivity : BaseActivity<NoViewModel>() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_live_mounts)

        findViewById<SimpleGridView>(R.id.mountContainer).apply { configContainer(this) }
        findViewById<SimpleGridView>(R.id.avatarContainer).apply { configContainer(this) }
        findViewById<SimpleGridView>(R.id.entranceContainer).apply { configContainer(this) }

        findViewById<TextView>(R.id.txtTitleMount).onClick {

            // Passes whether the grid is visible right now, so each tap flips its state.
            findViewById<SimpleGridView>(R.id.mountContainer).goneIf(findViewById<SimpleGridView>(R.id.mountContainer).visibility == View.VISIBLE)
            // The arrow is picked after the toggle above, so it reflects the new state: up when
            // the grid is now visible, down otherwise.
            findViewById<TextView>(R.id.txtTitleMount).drawable(
                right = R.mipmap.list_icon_into_up.takeIf { findViewById<SimpleGridView>(R.id.mountContainer).visibility == View.VISIBLE } ?: R.mipmap.list_icon_into_down
            )
        }

        findViewById<TextView>(R.id.txtTitleAvatar).onClick {

            findViewById<SimpleGridView>(R.id.avatarContainer).goneIf(findViewById<SimpleGridView>(R.id.avatarContainer).visibility == View.VISIBLE)

            findViewById<TextView>(R.id.txtTitleAvatar).drawable(
                right = R.mipmap.list_icon_into_up.takeIf { findViewById<SimpleGridView>(R.id.avatarContainer).visibility == View.VISIBLE } ?: R.mipmap.list_icon_into_down
            )
        }

        findViewById<TextView>(R.id.txtTitleEntrance).onClick {

            findViewById<SimpleGridView>(R.id.entranceContainer).goneIf(findViewById<SimpleGridView>(R.id.entranceContainer).visibility == View.VISIBLE)

            findViewById<TextView>(R.id.txtTitleEntrance).drawable(
                right = R.mipmap.list_icon_into_up.takeIf { findViewById<SimpleGridView>(R.id.entranceContainer).visibility == View.VISIBLE } ?: R.mipmap.list_icon_into_down
            )
        }

        // Entrance tiles get a shorter cell height, 143dp against 164dp for the other two grids.
        findViewById<SimpleGridView>(R.id.mountContainer).gridHeight = 164.dp
        findViewById<SimpleGridView>(R.id.avatarContainer).gridHeight = 164.dp
        findViewById<SimpleGridView>(R.id.entranceContainer).gridHeight = 143.dp

        findViewById<ImageView>(R.id.btnQues).onClick {

            NobleRuleActivity.start(this@MyLiveMountsActivity, "live_mount")

        }

        // Loads the data once the grids and handlers are ready, so the first result fills
        // already-styled containers.
        refresh()
    }

    /**
     * Applies identical styling to each grid: the same background, three preferred columns and 1dp
     * column spacing.
     */
    private fun configContainer(containerView: SimpleGridView) {
        containerView.background = 8.dp.btnBg(0xfff5f6fa.toInt())
        containerView.preferColumnCount = 3
        containerView.columnSpacing = 1.dp
    }

    /**
     * Clears the grid first, then adds one fresh tile per item in list order. A null list is
     * treated as empty, so a category missing from the response leaves its grid blank. Because
     * tiles are never reused, per-type tweaks in MountView.refresh cannot carry over between
     * reloads.
     */
    private fun reloadProps(props: List<DataLiveMount>?, containerView: SimpleGridView, type: LivePropsType) {

        containerView.removeAllViews()

        for (mountData in props ?: arrayListOf()) {

            val mount = MountView(this, type = type)
            mount.refresh(mountData)


            containerView.addView(mount)
        }
    }

    private fun refresh() {

        // The error callback is empty, so a failed load leaves the grids unchanged.
        compositeDisposable.add(ApiService.api.wealthProps()
            .compose(RxSchedulers.ioMapMain())
            .showHUD(this)
            .toastError()
            .subscribe({

                reloadProps(it.mount, findViewById(R.id.mountContainer), LivePropsType.MOUNT)
                reloadProps(it.avatar, findViewById(R.id.avatarContainer), LivePropsType.AVATAR)
                reloadProps(it.entrance, findViewById(R.id.entranceContainer), LivePropsType.ENTRANCE)

            }, {

            })
        )
    }

    /**
     * mountId is sent as mount_id for mounts and as props_id for the other types. The mount
     * response only carries a list, so only the mount grid is redrawn. The other endpoint returns
     * all three categories, so equipping an avatar frame also redraws the mount and entrance
     * grids.
     */
    internal fun setUse(use: Boolean, mountId: String, type: LivePropsType) {


        if (type == LivePropsType.MOUNT) {
            compositeDisposable.add(ApiService.api.mountDrive(mapOf("drive" to use, "mount_id" to mountId))
                .compose(RxSchedulers.ioMapMain())
                .showHUD(this)
                .toastError()
                .subscribe({

                    reloadProps(it.list, findViewById(R.id.mountContainer), LivePropsType.MOUNT)
                }, {

                })
            )

        } else {

            compositeDisposable.add(ApiService.api.wealthUseProps(mapOf("use" to use, "props_id" to mountId))
                .compose(RxSchedulers.ioMapMain())
                .showHUD(this)
                .toastError()
                .subscribe({

                    reloadProps(it.mount, findViewById(R.id.mountContainer), LivePropsType.MOUNT)
                    reloadProps(it.avatar, findViewById(R.id.avatarContainer), LivePropsType.AVATAR)
                    reloadProps(it.entrance, findViewById(R.id.entranceContainer), LivePropsType.ENTRANCE)
                }, {

                })
            )
        }

    }

    /**
     * Declared inner so that tile clicks can call the activity's setUse. The item layout is
     * inflated straight into this FrameLayout.
     */
    internal inner class MountView(context: Context, val type: LivePropsType) : FrameLayout(context) {
        init {
            LayoutInflater.from(context).inflate(R.layout.item_live_mount, this)
        }

        fun refresh(mount: DataLiveMount) {

            // Only entrance bars get a 30dp-high image with a 15dp top margin and CENTER_INSIDE
            // scaling. Mounts and avatars keep the layout's own sizing.
            if (type == LivePropsType.ENTRANCE) {
                findViewById<ImageView>(R.id.imgMount).apply {
                    val params = (layoutParams as ConstraintLayout.LayoutParams)
                    params.height = 30.dp
                    params.topMargin = 15.dp
                    layoutParams = params
                }
                findViewById<ImageView>(R.id.imgMount).scaleType = ImageView.ScaleType.CENTER_INSIDE
            }

            GlideUtil.loadImage(context, findViewById<ImageView>(R.id.imgMount), mount.icon, "mthumb")
            findViewById<TextView>(R.id.tvName).text = mount.name
            findViewById<TextView>(R.id.tvDesc).text = mount.has_txt
            // The lock icon shows whenever is_has is false or null.
            findViewById<ImageView>(R.id.imgLock).visibleIf(mount.is_has != true)
            // Checks run in this order: an equipped item asks for confirmation before it is
            // removed, an owned item is equipped at once, and anything else shows a not-unlocked
            // toast. Null flags fall through as not set.
            setOnClickListener {
                if (mount.is_use == true) {
                    // The prompt names the type through its title. Only the left button unequips,
                    // and the right button does nothing.
                    CommonDialog.show(context, content = "是否卸下当前${type.title}？", leftClick = {

                        setUse(false, mount.id, type)
                    }, rightClick = {})
                } else if (mount.is_has == true) {
                    setUse(true, mount.id, type)
                } else {

                    ToastUtil.showError("暂未解锁")
                }
            }
            // The in-use tag shows only when is_use is true.
            findViewById<TextView>(R.id.tvDriving).visibleIf(mount.is_use == true)
        }
    }

    /**
     * title supplies the type's display name for the unequip confirmation message.
     */
    enum class LivePropsType {
        MOUNT, AVATAR, ENTRANCE;

        val title
            get() = when (this) {
                MOUNT -> "坐骑"
                AVATAR -> "边框"
                ENTRANCE -> "入场条"
            }

    }
}
