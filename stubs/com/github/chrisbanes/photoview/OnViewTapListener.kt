// Stand-in for PhotoView 2.x (com.github.chrisbanes.photoview), not served: only the members this app calls.
package com.github.chrisbanes.photoview

import android.view.View

/**
 * A single tap on the view; x and y are in view coordinates.
 */
fun interface OnViewTapListener {
    fun onViewTap(view: View, x: Float, y: Float)
}
