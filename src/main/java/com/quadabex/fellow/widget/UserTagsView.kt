/*
 * Shows two 15dp-high badges side by side: a gender icon with age, and a wealth level that opens a
 * WealthLevelDialog on tap. Assigning user fills both. showGender shows or hides the gender badge
 * at once. showWealth is only read inside the user setter, so it must be set before user to take
 * effect.
 */
package com.quadabex.fellow.widget

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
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
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.rightOf
import org.jetbrains.anko.textColor

class UserTagsView(
    context: Context,
    attrs: AttributeSet?
) : RelativeLayout(context, attrs) {
    private val txtGender: TextView
    internal val txtWealth: TextView

    var user: User? = null
        set(value) {
            field = value
            if (value != null) {
                val userAge = value.age()
                // Only "g" selects the girl icon and female background; any other value gets the
                // boy icon and male background.
                val gender = value.gender == "g"
                // Ages under 18 leave the text empty and drop the padding, so only the gender icon
                // shows; an age of 25 shows "25" with a 2dp gap after the icon.
                txtGender.text = if (userAge >= 18) "$userAge" else ""
                txtGender.compoundDrawablePadding = if (userAge >= 18) 2.dp else 0
                val iconRes = if (gender) com.quadabex.taowo.R.mipmap.icon_sex_girl else com.quadabex.taowo.R.mipmap.icon_sex_boy
                txtGender.setCompoundDrawablesRelativeWithIntrinsicBounds(iconRes, 0, 0, 0)
                txtGender.backgroundResource = if (gender) com.quadabex.taowo.R.drawable.bg_female else com.quadabex.taowo.R.drawable.bg_male
                //财富等级
                val level = value.getWealthLevel()
                // A level of 0 hides the badge. The isVisible check below relies on this goneIf
                // having just set the visibility.
                txtWealth.goneIf(level == 0 || !showWealth)
                if (txtWealth.isVisible) {
                    txtWealth.text = "$level"
                    txtWealth.background = User.levelBg(level, 8f.dp)
                }
            }
        }

    var showGender: Boolean = true
        set(value) {
            field = value
            txtGender.goneIf(!value)
        }

    var showWealth: Boolean = true

    init {
        gravity = Gravity.CENTER_VERTICAL
        layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, 15.dp)
        txtGender = TextView(context).apply {
            layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, 15.dp).apply {
                this.marginEnd = 4.dp
                this.addRule(CENTER_VERTICAL)
            }
            textColor = Color.WHITE
            textSize = 10f
            setPadding(5.dp, 0, 5.dp, 0)
            gravity = Gravity.CENTER
            addView(this)
            // The id is assigned before txtWealth is built, since its rightOf rule refers to
            // txtGender by id.
            id = R.id.txtName
        }
        txtWealth = TextView(context).apply {
            layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, 15.dp).apply {
                rightOf(txtGender)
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
                // The level is read back from the badge text, so text that is not a number opens
                // the dialog with 0. Nothing opens when the context is not an AppCompatActivity.
                WealthLevelDialog.newInstance(text.toString().toIntOrNull() ?: 0).show(it)
            } }
        }
    }
}
