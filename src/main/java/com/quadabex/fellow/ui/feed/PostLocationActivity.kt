/*
 * Shows the name of a check-in location passed through start. When the location has both latitude
 * and longitude, it also shows them and a button that hands a geo URI to any map app able to view
 * it.
 */
package com.quadabex.fellow.ui.feed

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.quadabex.fellow.base.BaseActivity
import com.quadabex.fellow.base.NoViewModel
import com.quadabex.fellow.ext.goneIf
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.model.CheckInLocation
import com.quadabex.fellow.util.ToastUtil
import com.quadabex.taowo.R
import kotlinx.android.synthetic.main.activity_post_location.*

/**
 * 动态位置: the place a post was checked in at, which a map app can open.
 */
class PostLocationActivity : BaseActivity<NoViewModel>() {

    companion object {
        private const val EXTRA_LOCATION = "location"

        /**
         * Puts the location under the private extra key, so callers cannot use the wrong key.
         */
        fun start(context: Context, location: CheckInLocation) {
            context.startActivity(Intent(context, PostLocationActivity::class.java).putExtra(EXTRA_LOCATION, location))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_post_location)
        tvTitle.text = "位置"
        val location = intent.getParcelableExtra<CheckInLocation>(EXTRA_LOCATION)
        txtLocationName.text = location?.name
        val lat = location?.lat
        val lng = location?.lng
        // Without coordinates only the name is shown.
        val hasCoordinate = lat != null && lng != null
        txtLocationCoordinate.goneIf(!hasCoordinate)
        btnOpenMap.goneIf(!hasCoordinate)
        // The null check is repeated here so lat and lng are smart-cast to non-null inside the
        // block.
        if (lat != null && lng != null) {
            // Rounds to six decimals, so 31.2304167 is shown as 31.230417.
            txtLocationCoordinate.text = String.format("%.6f, %.6f", lat, lng)
            btnOpenMap.onClick {
                val label = Uri.encode(location.name ?: "")
                // The URI centres on the point and labels it with the encoded name, so spaces do
                // not break the URI; a missing name gives an empty label.
                val uri = Uri.parse("geo:$lat,$lng?q=$lat,$lng($label)")
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, uri))
                } catch (e: ActivityNotFoundException) {
                    ToastUtil.showInfo("未找到地图应用")
                }
            }
        }
    }
}
