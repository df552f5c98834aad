/*
 * Dialog that shows a review message passed through newInstance. It can be closed with the close
 * icon but not by tapping the backdrop.
 */
package com.quadabex.fellow.ui.service

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.quadabex.fellow.base.BasePresentDialog
import com.quadabex.fellow.ext.onClick
import com.quadabex.taowo.R
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.wrapContent

class ServiceCheckingFragment : BasePresentDialog() {

    companion object {
        fun newInstance(reviewInfo: String): ServiceCheckingFragment {
            val fragment: ServiceCheckingFragment = ServiceCheckingFragment()
            val bundle = Bundle()
            bundle.putString("info", reviewInfo)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun initViews() {
        super.initViews()
        // Clears any click listener on bgView, so taps outside the content do nothing.
        bgView.setOnClickListener(null)
        val contentLayout = View.inflate(context, R.layout.dlg_service_checking, container)
        // Full width and content height, centered vertically and horizontally in the container.
        contentLayout.layoutParams = RelativeLayout.LayoutParams(
            matchParent,
            wrapContent
        ).apply {
            addRule(RelativeLayout.CENTER_IN_PARENT)
        }

        // If the "info" argument is missing, the layout's own text is left in place.
        arguments?.getString("info")?.let {
            contentLayout.findViewById<TextView>(R.id.tv_review_info).text = it
        }
        val closeView = contentLayout.findViewById<ImageView>(R.id.iv_close)
        closeView.onClick {
            // dismissAllowingStateLoss still closes the dialog when it is tapped after the host's
            // state has been saved.
            dismissAllowingStateLoss()
        }
    }
}
