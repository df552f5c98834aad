/*
 * bind looks up each view under the given root by id and passes the views, in constructor order,
 * to the private constructor; the root goes to ViewDataBinding.
 */
package com.quadabex.taowo.databinding

import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.databinding.ViewDataBinding
import com.quadabex.fellow.ui.noble.Noble3MTipView
import com.quadabex.taowo.R

/**
 * Binding of layout activity_continuous_noble: one field per view id the activity reads.
 */
class ActivityContinuousNobleBinding private constructor(
    root: View,
    @JvmField val layoutHeader: LinearLayout,
    @JvmField val layoutScales: LinearLayout,
    @JvmField val btnKing: TextView,
    @JvmField val btnMonarch: TextView,
    @JvmField val progressBar: ProgressBar,
    @JvmField val tipView: Noble3MTipView,
    @JvmField val layoutRules: LinearLayout,
    @JvmField val tvProgressTip: TextView
) : ViewDataBinding(root) {

    companion object {
        @JvmStatic
        fun bind(view: View): ActivityContinuousNobleBinding {
            // findViewById searches the view and its descendants, so the view must be the inflated
            // layout's root or an ancestor of these ids.
            return ActivityContinuousNobleBinding(
                view,
                view.findViewById(R.id.layoutHeader),
                view.findViewById(R.id.layoutScales),
                view.findViewById(R.id.btnKing),
                view.findViewById(R.id.btnMonarch),
                view.findViewById(R.id.progressBar),
                view.findViewById(R.id.tipView),
                view.findViewById(R.id.layoutRules),
                view.findViewById(R.id.tvProgressTip)
            )
        }
    }
}
