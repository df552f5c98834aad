/*
 * Shows up to two prop slots for each side of a PK, each with an icon, a circular countdown ring
 * and a hint that appears on tap. update() is the entry point. It hides each side's group when its
 * list is empty, fills the slots from list positions 0 and 1, then recomputes the rings from the
 * stored props. The four nullable fields hold the props for each slot and let the setters skip
 * reloading while an id stays the same.
 */
package com.quadabex.fellow.ui.live.pk.views

import android.content.Context
import android.graphics.Color
import android.widget.RelativeLayout
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.quadabex.fellow.ext.goneIf
import com.quadabex.fellow.ext.invisible
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.ext.visible
import com.quadabex.fellow.model.RoomPKProps
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.taowo.R
import kotlinx.android.synthetic.main.item_room_star_pk_ing_props.view.*
import kotlin.math.abs

class RoomPKStarPropsPanelView(context: Context) :
        RelativeLayout(context) {

    /**
     * Slot state read by updateProgress after the setters run; null means the slot is empty and
     * hidden.
     */
    private var myProps1: RoomPKProps? = null
    private var myProps2: RoomPKProps? = null
    private var otherProps1: RoomPKProps? = null
    private var otherProps2: RoomPKProps? = null

    init {
        // Inflates into this view itself, so the synthetic view references used below resolve
        // against this layout.
        inflate(context, R.layout.item_room_star_pk_ing_props, this)
    }


    /**
     * Reloads the icon and rebinds the tap only when the id differs, so repeated updates with the
     * same props don't refetch images, and a null-to-null call changes nothing. Slot visibility is
     * refreshed on every call regardless.
     */
    private fun setMyProps1(value: RoomPKProps?) {
        if (myProps1?.id != value?.id) {
            myProps1 = value
            value.let { props ->
                props?.let {
                    GlideUtil.loadImage(context, imgPropsMe1, props.icon)
                    viewPropsMe1.onClick {
                        showPropsTips(props)
                    }
                }
            }
        }
        viewPropsMe1.goneIf(myProps1 == null)
    }

    private fun setMyProps2(value: RoomPKProps?) {
        if (myProps2?.id != value?.id) {
            myProps2 = value
            value.let { props ->
                props?.let {
                    GlideUtil.loadImage(context, imgPropsMe2, props.icon)
                    viewPropsMe2.onClick {
                        showPropsTips(props)
                    }
                }
            }
        }
        viewPropsMe2.goneIf(myProps2 == null)

    }


    /**
     * Same id check as the own-side setters, but a tap opens the hint in the other-side style.
     */
    private fun setOtherProps1(value: RoomPKProps?) {
        if (otherProps1?.id != value?.id) {
            otherProps1 = value
            value.let { props ->
                props?.let {
                    GlideUtil.loadImage(context, imgPropsOther1, props.icon)
                    viewPropsOther1.onClick {
                        showPropsTips(props, false)
                    }
                }
            }
        }
        viewPropsOther1.goneIf(otherProps1 == null)
    }

    private fun setOtherProps2(value: RoomPKProps?) {
        if (otherProps2?.id != value?.id) {
            otherProps2 = value
            value.let { props ->
                props?.let {
                    GlideUtil.loadImage(context, imgPropsOther2, props.icon)
                    viewPropsOther2.onClick {
                        showPropsTips(props, false)
                    }
                }
            }
        }
        viewPropsOther2.goneIf(otherProps2 == null)
    }


    /**
     * The setters must run before updateProgress, which reads the fields they assign. List items
     * past index 1 are ignored.
     */
    fun update(my: List<RoomPKProps>, other: List<RoomPKProps>, countdown: Long) {
        viewPropsMe.goneIf(my.isEmpty())
        viewPropsOther.goneIf(other.isEmpty())

        setMyProps1(my.firstOrNull())
        setMyProps2(my.getOrNull(1))
        setOtherProps1(other.firstOrNull())
        setOtherProps2(other.getOrNull(1))

        updateProgress(myProps1, countdown, progressMe1)
        updateProgress(myProps2, countdown, progressMe2)
        updateProgress(otherProps1, countdown, progressOther1)
        updateProgress(otherProps2, countdown, progressOther2)
    }

    private fun showPropsTips(props: RoomPKProps, isMine: Boolean = true) {
        // For the other side the target text is preferred and hud_tips is the fallback; own props
        // always use hud_tips. If the chosen text is null, no hint is shown and the previous one
        // stays as it was.
        val hud_tips = (if (isMine) null else props.hud_tips_target)
            ?: props.hud_tips
        hud_tips?.let {
            txtPropsHint.visible()
            txtPropsHint.setBackgroundResource(
                if (isMine) R.drawable.bg_star_props_me else
                    R.drawable.bg_star_props_other
            )

            txtPropsHint.setTextColor(Color.parseColor(if (isMine) "#FF2395FE" else "#FFF74C31"))
            txtPropsHint.text = hud_tips

            txtPropsHint.onClick {
                // invisible keeps the hint's layout space, unlike gone.
                txtPropsHint.invisible()
            }

        }

    }


    private fun updateProgress(
        props: RoomPKProps?,
        countdown: Long,
        progressView: CircularProgressIndicator
    ) {
        props?.let {
            // Elapsed share of the prop's duration as a percent, e.g. prop countdown 100, current
            // countdown 40 and duration 120 give 60 / 120 * 100 = 50.
            val progress = ((it.countdown - countdown).toFloat() / props.duration * 100).toInt()
            // Steps of at most 5 points from the current value animate; larger jumps are set at
            // once.
            progressView.setProgressCompat(progress, abs(progress - progressView.progress) <= 5)
        }
    }


}
