// Stand-in for Anko commons (org.jetbrains.anko), not served: only the members this app calls.
package org.jetbrains.anko

import android.app.Activity
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat

const val matchParent: Int = ViewGroup.LayoutParams.MATCH_PARENT
const val wrapContent: Int = ViewGroup.LayoutParams.WRAP_CONTENT

// Write-only properties: there is no way to read the value back from the view.
private fun noGetter(): Nothing = throw UnsupportedOperationException("Property does not have a getter")

fun Context.dip(value: Int): Int = (value * resources.displayMetrics.density).toInt()
fun Context.dip(value: Float): Int = (value * resources.displayMetrics.density).toInt()
fun View.dip(value: Int): Int = context.dip(value)
fun Context.px2dip(px: Int): Float = px.toFloat() / resources.displayMetrics.density

/**
 * Reading this gives the current text colour in this stub, whereas Anko's property has no getter
 * and throws.
 */
var TextView.textColor: Int
    get() = currentTextColor
    set(value) = setTextColor(value)

// A colour resource may be a selector, so it is applied as a state list.
var TextView.textColorResource: Int
    get() = noGetter()
    set(value) = setTextColor(ContextCompat.getColorStateList(context, value))

/**
 * Reading gives the colour only for a plain ColorDrawable background and 0 otherwise. Anko's
 * property has no getter and throws.
 */
var View.backgroundColor: Int
    get() = (background as? ColorDrawable)?.color ?: 0
    set(value) = setBackgroundColor(value)

var View.backgroundColorResource: Int
    get() = noGetter()
    set(value) = setBackgroundColor(ContextCompat.getColor(context, value))

var View.backgroundDrawable: Drawable?
    get() = background
    set(value) {
        background = value
    }

var View.backgroundResource: Int
    get() = noGetter()
    set(value) = setBackgroundResource(value)

var ImageView.imageResource: Int
    get() = noGetter()
    set(value) = setImageResource(value)

var View.leftPadding: Int
    get() = paddingLeft
    set(value) = setPadding(value, paddingTop, paddingRight, paddingBottom)

var View.topPadding: Int
    get() = paddingTop
    set(value) = setPadding(paddingLeft, value, paddingRight, paddingBottom)

var View.bottomPadding: Int
    get() = paddingBottom
    set(value) = setPadding(paddingLeft, paddingTop, paddingRight, value)

var View.horizontalPadding: Int
    get() = noGetter()
    set(value) = setPadding(value, paddingTop, value, paddingBottom)

var View.paddingHorizontal: Int
    get() = noGetter()
    set(value) = setPadding(value, paddingTop, value, paddingBottom)

var View.paddingVertical: Int
    get() = noGetter()
    set(value) = setPadding(paddingLeft, value, paddingRight, value)

var ViewGroup.MarginLayoutParams.margin: Int
    get() = noGetter()
    set(value) = setMargins(value, value, value, value)

// The anchor's id is read now, so it must be set before this call.
fun RelativeLayout.LayoutParams.rightOf(view: View) = addRule(RelativeLayout.RIGHT_OF, view.id)
/**
 * A view without an id is passed on as View.NO_ID here, so the rule silently anchors to nothing.
 * Anko's helpers throw in that case instead.
 */
fun RelativeLayout.LayoutParams.endOf(view: View) = addRule(RelativeLayout.END_OF, view.id)

inline fun <reified T : View> Activity.find(id: Int): T = findViewById<View>(id) as T
inline fun <reified T : View> View.find(id: Int): T = findViewById<View>(id) as T

fun Int.withAlpha(alpha: Int): Int {
    require(alpha in 0..0xFF) { "alpha must be in 0..255" }
    return (this and 0x00FFFFFF) or (alpha shl 24)
}
