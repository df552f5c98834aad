/*
 * Shows a full-screen dialog with two invite cards built from one DataInvite: card one shows the
 * user's avatar, name, bio, tags, fan and visit counts and a QR code from qr1, and card two shows
 * a blue gradient, header and logo from qr2 with its own QR code. The invite travels as JSON in
 * the fragment arguments and is parsed lazily on first access to data. onViewCreated fills both
 * cards, wires the switch and save buttons, then renders both QR bitmaps on Dispatchers.Default
 * and keeps them in fields until onDestroy recycles them. Saving asks for storage permission,
 * draws the visible card into a bitmap and writes it as a JPEG into the public Pictures folder.
 */
package com.quadabex.fellow.ui.user

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.media.MediaScannerConnection
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment

import com.quadabex.fellow.deeplink.DataInvite
import com.quadabex.fellow.ext.btnBg
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.ext.gone
import com.quadabex.fellow.ext.goneIf
import com.quadabex.fellow.ext.launch
import com.quadabex.fellow.ext.setFullScreenStyle
import com.quadabex.fellow.ext.visible
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.util.FileUtil
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.fellow.util.GsonUtil
import com.quadabex.fellow.util.PermissionUtil
import com.quadabex.fellow.util.QrCodeUtil
import com.quadabex.fellow.util.ToastUtil
import com.quadabex.fellow.widget.CenterDrawableTextView
import com.quadabex.fellow.widget.UserTagsView
import com.quadabex.taowo.R

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class InviteQrCodeDialog() : DialogFragment() {
    // The invite is kept in the arguments, so a dialog that the framework re-creates shows it too.
    constructor(data: DataInvite) : this() {
        arguments = bundleOf("data" to GsonUtil.toJson(data))
    }

    /**
     * Parsed once on first read; requireArguments and the !! throw if the dialog was built without
     * the DataInvite constructor.
     */
    val data: DataInvite by lazy { GsonUtil.fromJson(requireArguments().getString("data")!!, DataInvite::class.java) }

    /**
     * QR bitmaps for qr1 and qr2; they stay null until the coroutine in onViewCreated finishes.
     */
    private var qrBitmap1: Bitmap? = null
    private var qrBitmap2: Bitmap? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.dialog_invite_qr_code, null)
    }

    /**
     * The corner radius is in pixels, so on screen callers pass 8f.dp and for export they pass 0f.
     */
    private fun getStyle2Bg(corner: Float): GradientDrawable {
        return GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(0xFF07ABFF.toInt(), 0xFF0087FE.toInt())).apply {
            this.cornerRadius = corner
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<ConstraintLayout>(R.id.dialog2).background = getStyle2Bg(8f.dp)

        requireView().findViewById<ConstraintLayout>(R.id.dialog1).background = 8.dp.btnBg(Color.WHITE)

        requireView().findViewById<ImageView>(R.id.imgQrCode).background = 10.dp.btnBg(Color.WHITE)

        requireView().findViewById<CenterDrawableTextView>(R.id.btnSave).background = 24.dp.btnBg(Color.WHITE)

        requireView().findViewById<CenterDrawableTextView>(R.id.btnChange).background = 24.dp.btnBg(Color.WHITE)

        GlideUtil.loadAvatar(requireContext(),
            requireView().findViewById(R.id.imgAvatar),
            data.qr1.avatar,
            data.qr1.gender,
            "hd"
        )
        requireView().findViewById<TextView>(R.id.tvName).text = data.qr1.nickname
        requireView().findViewById<TextView>(R.id.tvBio).text = data.qr1.bio
        requireView().findViewById<UserTagsView>(R.id.vUserTags).showWealth = false
        requireView().findViewById<UserTagsView>(R.id.vUserTags).user = CacheManager.getUser()

        requireView().findViewById<TextView>(R.id.tvTip1).text = data.qr1.hint
        requireView().findViewById<TextView>(R.id.tvTip2).text = data.qr2.hint

        requireView().findViewById<TextView>(R.id.tvSlogan1).text = data.qr1.slogan
        requireView().findViewById<TextView>(R.id.tvSlogan2).text = data.qr2.slogan
        GlideUtil.loadImage(requireContext(), requireView().findViewById(R.id.header), data.qr2.bg, "hd", 0, null, 0)
        GlideUtil.loadImage(requireContext(), requireView().findViewById(R.id.logo), data.qr2.app_icon, "hd", 0, null, 0)

        requireView().findViewById<TextView>(R.id.tvQrTip).text = data.qr1.qr_hint

        // Null counts become 0, and 0 >= 0 holds, so both labels are always added and the view is
        // never hidden. For example, be_like_count null and be_visited_count 5 give "0粉丝  5来访".
        val tips = ArrayList<String>()
        if ((data.qr1.be_like_count ?: 0) >= 0) {
            tips.add("${data.qr1.be_like_count ?: 0}粉丝")
        }
        if ((data.qr1.be_visited_count ?: 0) >= 0) {
            tips.add("${data.qr1.be_visited_count ?: 0}来访")
        }
        requireView().findViewById<View>(R.id.txtFansVisit).goneIf(tips.isEmpty())
        requireView().findViewById<TextView>(R.id.txtFansVisit).text = tips.joinToString("  ")

        // Only dialog1's visibility is checked, so any state other than VISIBLE (including
        // INVISIBLE) switches to showing dialog1 and hiding dialog2.
        requireView().findViewById<CenterDrawableTextView>(R.id.btnChange).setOnClickListener {
            if (requireView().findViewById<View>(R.id.dialog1).visibility == View.VISIBLE) {
                requireView().findViewById<View>(R.id.dialog1).gone()
                requireView().findViewById<View>(R.id.dialog2).visible()
            } else {
                requireView().findViewById<View>(R.id.dialog1).visible()
                requireView().findViewById<View>(R.id.dialog2).gone()
            }
        }

        requireView().findViewById<CenterDrawableTextView>(R.id.btnSave).setOnClickListener {
            saveToAlbum()
        }

        // The two QR codes are generated one after the other, each 100dp square, and both
        // ImageViews are set only after both are done; any failure is only printed.
        launch({
            qrBitmap1 = withContext(Dispatchers.Default) {
                QrCodeUtil.createQRCode(data.qr1.qr_link, 100.dp, 100.dp)
            }
            qrBitmap2 = withContext(Dispatchers.Default) {
                QrCodeUtil.createQRCode(data.qr2.qr_link, 100.dp, 100.dp)
            }
            requireView().findViewById<ImageView>(R.id.imgQrCode).setImageBitmap(qrBitmap1)
            requireView().findViewById<ImageView>(R.id.imgQrCode1).setImageBitmap(qrBitmap2)
        }, {
            it.printStackTrace()
        })
    }

    private fun saveToAlbum() {
        PermissionUtil.requestPermission(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE), {

            launch({

                // isStyle1 is true when card two (dialog2) is showing; it also selects the 0 or 1
                // in the file name.
                val isStyle1 = requireView().findViewById<View>(R.id.dialog2).visibility == View.VISIBLE

                // Square corners for export: RGB_565 has no alpha, so the area outside rounded
                // corners would keep the new bitmap's initial black. The last callback restores
                // the radius.
                requireView().findViewById<ConstraintLayout>(R.id.dialog2).background = getStyle2Bg(0f)

                val view = requireView().findViewById<ConstraintLayout>(if (isStyle1) R.id.dialog2 else R.id.dialog1)
                // Uses the card's measured size from the last layout pass; RGB_565 uses two bytes
                // per pixel instead of four.
                val bitmap = Bitmap.createBitmap(view.measuredWidth, view.measuredHeight, Bitmap.Config.RGB_565)
                val canvas = Canvas(bitmap)
                // 将View的内容绘制到Bitmap
                view.draw(canvas)

                // For card two this gives, for example, invite-qrcode_0_<millis>.jpeg; the
                // timestamp keeps repeated saves from reusing a name.
                val file = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "invite-qrcode_${if (isStyle1) 0 else 1}_${System.currentTimeMillis()}.jpeg")
                // Only the file write moves off the calling context; the drawing above ran where
                // the views live.
                withContext(Dispatchers.Default) {
                    FileUtil.saveBitmapToFile(bitmap, file)
                }
                // Recycled only after the write has returned, since saveBitmapToFile still reads
                // it until then.
                bitmap.recycle()

                // 通知系统更新相册
                MediaScannerConnection.scanFile(context, arrayOf(file.absolutePath), arrayOf("image/jpeg"), null)

                ToastUtil.showInfo("保存成功")

            }, {
                // Shown for any exception thrown in the save block, including a failed write.
                ToastUtil.showError("保存失败")
            }, {
                // 恢复圆角背景
                requireView().findViewById<ConstraintLayout>(R.id.dialog2).background = getStyle2Bg(8f.dp)
            })

        }, {
            // The denial callback's flag decides whether the missing-permission toast appears;
            // when it is false, no message is shown.
            if (it) {
                ToastUtil.showError("缺少文件读写权限")
            }
        })
    }

    override fun onStart() {
        super.onStart()
        setFullScreenStyle(-1)
    }

    override fun onDestroy() {
        super.onDestroy()
        // onDestroy runs after the view is gone, so the ImageViews no longer draw these bitmaps
        // when they are recycled.
        qrBitmap1?.recycle()
        qrBitmap2?.recycle()
    }

    override fun getTheme(): Int {
        return R.style.SubDialogFragment
    }
}
