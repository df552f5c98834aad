/*
 * A LinearLayout that stays invisible until LiveCenter.floating emits a room, then shows a
 * floating bubble for that room with an avatar, a message switcher and a close button. While the
 * view is attached it subscribes to two streams: room changes rebuild or remove the bubble, and
 * float messages are flipped into the bubble's switcher. Detaching disposes both subscriptions.
 * Tapping the bubble reopens the room through LiveCenter.showFloating.
 */
package com.quadabex.fellow.ui.live.views

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.ViewSwitcher
import androidx.appcompat.app.AlertDialog
import com.makeramen.roundedimageview.RoundedImageView
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.ext.gone
import com.quadabex.fellow.ext.invisible
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.ext.onMain
import com.quadabex.fellow.ext.removeFromSuperview
import com.quadabex.fellow.ext.visible
import com.quadabex.fellow.ui.live.LiveCenter
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.taowo.R
import io.reactivex.disposables.CompositeDisposable
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.paddingHorizontal
import org.jetbrains.anko.paddingVertical
import org.jetbrains.anko.textColor
import org.jetbrains.anko.wrapContent

class LiveFloatingView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
  /**
   * The current bubble is replaced on every emission that has a room and is null when there is
   * none, so addFloatMessage does nothing until a bubble exists.
   */
  private var floatingView: View? = null

  /**
   * Created in onAttachedToWindow and disposed in onDetachedFromWindow, so the subscriptions exist
   * only while the view is attached.
   */
  private var disposable: CompositeDisposable? = null

  init {
    // Hidden until the floating stream emits a room.
    invisible()
  }
  internal fun showFloating() {
    LiveCenter.showFloating(context)
  }

  private fun addFloatMessage(msg: String) {
    floatingView?.apply {
      // The switcher is set to gone when the bubble is built and again after each fade, and it is
      // left at alpha 0, so both visibility and alpha must be restored before a new message can be
      // seen.
      if (findViewById<ViewSwitcher>(R.id.msgSwitcher).visibility != View.VISIBLE) {
        findViewById<ViewSwitcher>(R.id.msgSwitcher).visible()
        findViewById<ViewSwitcher>(R.id.msgSwitcher).alpha = 1f
      }
      (findViewById<ViewSwitcher>(R.id.msgSwitcher).nextView as? TextView)?.text = msg
      findViewById<ViewSwitcher>(R.id.msgSwitcher).showNext()
      // Each message starts a fade that begins 5000 ms later and ends by hiding the switcher
      // again.
      findViewById<ViewSwitcher>(R.id.msgSwitcher).animate().alpha(0f).setStartDelay(5000).withEndAction {
        findViewById<ViewSwitcher>(R.id.msgSwitcher).gone()
      }.start()
    }
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    disposable = CompositeDisposable().apply {
      add(LiveCenter.floating.onMain().subscribe { floating ->
        val room = floating.room
        // No room means no floating live, so the bubble is dropped and the whole view is hidden.
        if (room == null) {
          this@LiveFloatingView.floatingView?.removeFromSuperview()
          this@LiveFloatingView.floatingView = null
          invisible()
        } else {
          visible()
          // The old bubble is removed before a new one is inflated, so at most one is ever
          // attached.
          this@LiveFloatingView.floatingView?.removeFromSuperview()
          // Inflated without a parent; the layout params are supplied by addView below.
          val view = LayoutInflater.from(context).inflate(R.layout.item_live_floating, null)

          view.apply {
            // The room cover is used first, and the host user's avatar is the fallback.
            GlideUtil.loadAvatar(context, findViewById<RoundedImageView>(R.id.imgAvatar), room.cover
                ?: room.user?.avatar, room.user?.gender)

            findViewById<ViewSwitcher>(R.id.msgSwitcher).apply {
              gone()
              setInAnimation(view.context, R.anim.msg_slide_in)
              setOutAnimation(view.context, R.anim.msg_slide_out)
              setFactory {
                TextView(view.context).apply {
                  elevation = 6f.dp
                  textSize = 12f
                  includeFontPadding = false
                  backgroundResource = R.drawable.bg_blue_10r
                  textColor = Color.WHITE
                  paddingHorizontal = 6.dp
                  paddingVertical = 6.dp
                  gravity = Gravity.CENTER_VERTICAL
                  minHeight = 20.dp
                  maxWidth = 120.dp
                }
              }
              onClick { showFloating() }
            }
            findViewById<RelativeLayout>(R.id.viewContainer).onClick {
              showFloating()
            }
            findViewById<ImageButton>(R.id.btnClose).onClick {
              // If the current user is the one broadcasting, the live cannot be closed from the
              // bubble; the dialog only offers to open the room instead.
              if (LiveCenter.isMeLiving()) {
                AlertDialog.Builder(view.context)
                    .setTitle("提示")
                    .setMessage("请进入直播间退出当前直播")
                    .setPositiveButton("进入直播间") { _, _ -> showFloating() }
                    .setNegativeButton("取消") { _, _ -> }
                    .show()
              } else {
                LiveCenter.leaveFloat()
              }
            }
          }
          this@LiveFloatingView.floatingView = view
          addView(view, LinearLayout.LayoutParams(wrapContent, wrapContent))
        }
      })

      // Each incoming message is pushed into the current bubble's switcher.
      add(LiveCenter.floatMessageStream.onMain().subscribe {
        addFloatMessage(it)
      })
    }
  }

  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    // A later re-attach creates new subscriptions, so the old ones are disposed here.
    disposable?.dispose()
    disposable = null
  }
}
