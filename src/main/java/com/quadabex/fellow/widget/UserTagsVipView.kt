/*
 * Lays out a VIP image, a gender-and-age badge and a wealth-level badge in a row, each placed at
 * the end of the one before it. Assigning user fills the badges, lets the user's decorateBadges
 * act on imgVip and on the name TextView held in tvNameRef, and forces left-to-right layout. The
 * gender badge starts hidden because showGender defaults to false. showWealth is only read inside
 * the user setter, so it must be set before user.
 */
package com.quadabex.fellow.widget

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import com.quadabex.taowo.R
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.ext.goneIf
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.model.User
import com.quadabex.fellow.model.age
import com.quadabex.fellow.model.getWealthLevel
import com.quadabex.fellow.ui.dialogs.WealthLevelDialog
import java.lang.ref.WeakReference
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.endOf
import org.jetbrains.anko.textColor

class UserTagsVipView(
    context: Context, attrs: AttributeSet?
) : RelativeLayout(context, attrs) {

    private val imgVip: ImageView
    private val txtGender: TextView
    internal val txtWealth: TextView

    /**
     * Held weakly so this view does not keep the name TextView alive. Until a caller sets it,
     * get() returns null and decorateBadges receives null.
     */
    var tvNameRef: WeakReference<TextView> = WeakReference(null)

    var user: User? = null
        set(value) {
            field = value
            if (value != null) {
                val userAge = value.age()
                val gender = value.gender == "g"
                // Unlike UserTagsView, any positive age is shown, so an age of 16 shows "16".
                txtGender.text = if (userAge > 0) "$userAge" else ""
                txtGender.compoundDrawablePadding = if (userAge > 0) 2.dp else 0
                val iconRes = if (gender) com.quadabex.taowo.R.mipmap.icon_sex_girl else com.quadabex.taowo.R.mipmap.icon_sex_boy
                txtGender.setCompoundDrawablesRelativeWithIntrinsicBounds(iconRes, 0, 0, 0)
                txtGender.backgroundResource = if (gender) com.quadabex.taowo.R.drawable.bg_female else com.quadabex.taowo.R.drawable.bg_male
                //财富等级
                val level = value.getWealthLevel()
                txtWealth.goneIf(level == 0 || !showWealth)
                if (txtWealth.isVisible) {
                    txtWealth.text = "$level"
                    txtWealth.background = User.levelBg(level, 8f.dp)
                }
                value.decorateBadges(tvNameRef.get(), imgVip)
                // Set after every assignment so the end-of chain places the VIP image, gender and
                // wealth left to right, also in right-to-left locales.
                layoutDirection = View.LAYOUT_DIRECTION_LTR
            }
        }

    var showGender: Boolean = false
        set(value) {
            field = value
            txtGender.goneIf(!value)
        }

    var showWealth: Boolean = true

    init {
        gravity = Gravity.CENTER_VERTICAL
        layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, 15.dp)
        imgVip = ImageView(context).apply {
            layoutParams = LayoutParams(
                LayoutParams.WRAP_CONTENT, 14.dp
            ).apply {
                this.marginEnd = 4.dp
                this.addRule(CENTER_VERTICAL)
            }
            addView(this)
            // Each id is assigned before the next view's endOf rule refers to it.
            id = R.id.imgVip
        }
        txtGender = TextView(context).apply {
            layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, 15.dp).apply {
                this.marginEnd = 4.dp
                this.endOf(imgVip)
                this.addRule(CENTER_VERTICAL)
            }
            textColor = Color.WHITE
            textSize = 10f
            setPadding(5.dp, 0, 5.dp, 0)
            gravity = Gravity.CENTER
            addView(this)
            id = R.id.txtName
            // showGender is initialised before this init block runs, so this reads false and hides
            // the badge until showGender is set to true.
            goneIf(!showGender)
        }
        txtWealth = TextView(context).apply {
            layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, 15.dp).apply {
                endOf(txtGender)
                addRule(CENTER_VERTICAL)
            }
            textSize = 10f
            gravity = Gravity.CENTER
            textColor = Color.WHITE
            setPadding(3.dp, 0, 4.dp, 0)
            compoundDrawablePadding = 2.dp
            setCompoundDrawablesRelativeWithIntrinsicBounds(com.quadabex.taowo.R.mipmap.icon_level, 0, 0, 0)
            addView(this)
            onClick { (context as? AppCompatActivity)?.let {
                // As with the text above, a non-numeric badge text opens the dialog with level 0.
                WealthLevelDialog.newInstance(text.toString().toIntOrNull() ?: 0).show(it)
            } }
        }
    }
}
