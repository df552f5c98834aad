/*
 * Shows a user's display name followed by VIP and tag badges in one vertically centred row. The
 * child views are built the first time a non-null user is passed and reused on later calls.
 * Passing null collapses the row to zero height but keeps the children.
 */
package com.quadabex.fellow.ui.msg.view

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.view.updateLayoutParams

import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.model.User
import com.quadabex.fellow.widget.UserTagsVipView
import com.quadabex.taowo.R

import java.lang.ref.WeakReference

import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.wrapContent

class ChatGroupNickView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    private var tvNickname: TextView? = null

    private var tagsVipView: UserTagsVipView? = null

    init {

        gravity = Gravity.CENTER_VERTICAL
    }


    fun update(user: User? = null) {
        if (user != null) {

            // updateLayoutParams needs the view to already have layout params, as when it is
            // inflated inside a parent layout, so update should only be called after that.
            updateLayoutParams { height = ViewGroup.LayoutParams.WRAP_CONTENT }

            //用户昵称
            if (tvNickname == null) {
                tvNickname = TextView(context)
                tvNickname!!.textSize = 12f
                tvNickname!!.textColorResource = R.color.lightText
                tvNickname!!.layoutParams = LinearLayout.LayoutParams(wrapContent, wrapContent).apply {
                    marginEnd = 5.dp
                }
                addView(tvNickname)
            }


            // vip标签 用户标签
            if (tagsVipView == null) {
                // Created after the nickname view because it keeps a weak reference to it, so
                // tvNickname is non-null at this point.
                tagsVipView = UserTagsVipView(context, null)
                tagsVipView!!.layoutParams = LinearLayout.LayoutParams(wrapContent, wrapContent)
                tagsVipView!!.tvNameRef = WeakReference(tvNickname!!)
                addView(tagsVipView)
            }

            //填充内容
            tvNickname?.text = user.remark()
            tagsVipView?.user = user

        } else {
            // A height of 0 hides the row but keeps its children for the next non-null update.
            updateLayoutParams { height = 0 }
        }
    }

}
