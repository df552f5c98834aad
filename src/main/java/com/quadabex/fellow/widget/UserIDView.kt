/*
 * Shows a user's uid in one horizontal row, optionally preceded by a custom ID icon loaded by URL
 * and a shortened nickname. Everything is driven by assigning user. The setter hides the row for
 * null, sizes and loads the icon when id_config has one, builds the text, picks the default
 * drawable or none, and applies any custom color. withRemark must already be true when user is
 * assigned for the nickname prefix to appear.
 */
package com.quadabex.fellow.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.isVisible
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.ext.drawable
import com.quadabex.fellow.ext.goneIf
import com.quadabex.fellow.model.User
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.taowo.R
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textColorResource

@SuppressLint("SetTextI18n")
class UserIDView(
    context: Context, attrs: AttributeSet?
) : LinearLayout(context, attrs) {

    private val idIcon: ImageView
    private val txtID: TextView

    var user: User? = null
        set(value) {
            field = value
            goneIf(value == null)
            if (value != null) {
                val idIconStr = value.id_config?.icon ?: ""
                idIcon.goneIf(idIconStr.isEmpty())
                // the default ID drawable is only shown when there is no custom ID icon
                var normalUid = true
                if (idIcon.isVisible) {
                    normalUid = false
                    val params = idIcon.layoutParams as LayoutParams
                    params.height = 14.dp
                    // Height is fixed at 14dp and width follows the configured ratio, so a ratio
                    // of 2 gives 28dp; a missing ratio gives a square icon.
                    params.width = (params.height * (value.id_config?.ratio ?: 1f)).toInt()
                    idIcon.layoutParams = params
                    GlideUtil.loadImage(context, idIcon, idIconStr)
                }
                // The color is reset on every assignment so a previous user's custom color does
                // not carry over when the new user has none.
                txtID.textColorResource = R.color.lightText
                // The prefix appears only when the nickname differs from remark(). Nicknames over
                // 12 characters are cut to their first 12 plus "...", so a 15-character nickname
                // shows 12 characters and the ellipsis.
                if (withRemark && value.nickname != value.remark()) {
                    var remark = if (value.nickname.length > 12) value.nickname.subSequence(
                        0, 12
                    ).toString() + "..."
                    else value.nickname
                    txtID.text = "(昵称：$remark)${value.uid}"
                } else
                    txtID.text = "${value.uid}"
                if (normalUid) {
                    txtID.drawable(R.mipmap.icon_id)
                    txtID.compoundDrawablePadding = 4.dp
                } else {
                    txtID.drawable()
                    txtID.compoundDrawablePadding = 0
                }
                value.id_config?.let {
                    if (it.color.isNotEmpty())
                        txtID.textColor = Color.parseColor(it.color)
                }
            }
        }

    var withRemark = false
    fun setUserWithRemark(u: User) {
        // Set before user because the setter reads withRemark. It is never cleared here, so later
        // plain assignments to user also use the nickname format.
        withRemark = true
        user = u
    }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        idIcon = ImageView(context).apply {
            // Width starts at 0 and gets a real size only from the user setter, when a custom icon
            // exists.
            layoutParams = LayoutParams(0, 14.dp).apply {
                rightMargin = 2.dp
            }
            scaleType = ImageView.ScaleType.FIT_XY
            addView(this)
        }
        txtID = TextView(context).apply {
            layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
            textSize = 13f
            textColorResource = R.color.lightText
            gravity = Gravity.CENTER
            addView(this)
        }
    }
}
