// Stand-in for Anko commons (org.jetbrains.anko), not served: the setter functions this app imports.
// Kept apart from Anko.kt, whose property setters have the same JVM names.
package org.jetbrains.anko

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

fun TextView.setTextColorResource(colorId: Int) {
    textColorResource = colorId
}

// View and ImageView have member functions of these names, which calls resolve to; these only
// give the imports something to name.
fun View.setBackgroundResource(resId: Int) = setBackgroundResource(resId)
fun ImageView.setImageResource(resId: Int) = setImageResource(resId)

fun ViewGroup.MarginLayoutParams.setMargin(value: Int) {
    margin = value
}
