package com.quadabex.fellow.ui

import android.annotation.SuppressLint
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.RelativeLayout
import androidx.core.os.bundleOf
import com.sankuai.waimai.router.Router
import com.quadabex.fellow.base.BasePresentDialog
import com.quadabex.taowo.R
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.matchParent

/**
 * H5页面弹窗: shows the url in a WebView that slides up over the lower part of the screen.
 */
class WebDialog() : BasePresentDialog() {

    // The url goes into the arguments so that it survives when the fragment is recreated.
    constructor(url: String?) : this() {
        arguments = bundleOf("url" to url)
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun initViews() {
        super.initViews()
        // Vertical drags belong to the page, so only a tap on the mask or back closes the dialog.
        enableDragDismiss = false

        val webView = WebView(requireContext())
        webView.backgroundResource = R.color.white
        val webSettings = webView.settings
        webSettings.javaScriptEnabled = true
        webSettings.allowContentAccess = true
        webSettings.javaScriptCanOpenWindowsAutomatically = true
        webSettings.cacheMode = WebSettings.LOAD_NO_CACHE
        webSettings.defaultTextEncodingName = "UTF-8"
        webSettings.useWideViewPort = true
        webSettings.loadWithOverviewMode = true
        webSettings.setSupportZoom(false)
        webSettings.builtInZoomControls = false
        webSettings.domStorageEnabled = true
        webSettings.mediaPlaybackRequiresUserGesture = false
        webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW

        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                // App links leave the dialog; other links load in place.
                if (request.url.scheme == "taowo") {
                    Router.startUri(view.context, request.url.toString())
                    dismissAnimated()
                } else {
                    view.loadUrl(request.url.toString())
                }
                return true
            }
        }

        container.addView(webView, RelativeLayout.LayoutParams(matchParent, (displayMetrics.heightPixels * 0.7f).toInt()).apply {
            addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        })
        arguments?.getString("url")?.let { webView.loadUrl(it) }
    }
}
