/*
 * Hosts an in-app platform WebView for a URL passed in the EXTRA_URL extra, normally started
 * through jump. Before the layout is inflated, the cached user's auth token is written as a cookie
 * so pages see the login state. The view is then set up for JavaScript, DOM storage, no caching
 * and single-column layout before the URL loads. The chrome client copies each page title into the
 * title bar, and the view client sends taowo-scheme links to the router while loading every other
 * link in place. Back presses walk the page history before closing the activity.
 */
package com.quadabex.fellow.ui

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import com.sankuai.waimai.router.Router
import com.quadabex.fellow.base.BaseActivity
import com.quadabex.fellow.base.NoViewModel
import com.quadabex.fellow.ext.invisible
import com.quadabex.fellow.ext.visible
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.taowo.R
import kotlinx.android.synthetic.main.activity_web.*

class WebActivity : BaseActivity<NoViewModel>() {

    companion object {
        // 跳转H5页面
        fun jump(context: Context, url: String) {
            context.startActivity(Intent(context, WebActivity::class.java).putExtra(EXTRA_URL, url))
        }

        /**
         * jump and onCreate share this key, and the URL only arrives if both use it.
         */
        const val EXTRA_URL = "url"

        //贵族等级规则
        const val NOBLE_LEVEL_RULE = "http://www.rules-host.example/lord_rules/level/index.html"

        //贵族世界规则
        const val NOBLE_WORLD_RULE = "http://www.rules-host.example/lord_rules/world/index.html"
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This runs before any page loads, so the first request already carries the token cookie.
        setupCookie()
        setContentView(R.layout.activity_web)
        val webSettings = webView.settings
        webSettings.javaScriptEnabled = true
        webSettings.allowContentAccess = true
        webSettings.javaScriptCanOpenWindowsAutomatically = true
        webSettings.cacheMode = WebSettings.LOAD_NO_CACHE
        webSettings.defaultTextEncodingName = "UTF-8"
        webSettings.useWideViewPort = true //将图片调整到适合webview的大小
        webSettings.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
        webSettings.loadWithOverviewMode = true // 缩放至屏幕的大小
        webSettings.setSupportZoom(false) //关闭缩放
        webSettings.builtInZoomControls = false //设置内置的缩放控件。若为false，则该WebView不可缩放
        webSettings.allowFileAccess = true // 设置可以访问文件
        webSettings.setAppCacheEnabled(false) //关闭缓存
        webSettings.domStorageEnabled = true // 支持DOM存储
        webSettings.mediaPlaybackRequiresUserGesture = false // 媒体无需用户手势即可播放
        webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW //不加载https中的http文件
        //如果实在设置后依然出现某些硬件上视频出现声音但是不显示画面的情况的话，可以尝试将渲染模式设置为软件加速
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // The indicator is made visible only here. onPageFinished hides it, and nothing shows it
        // again for later pages.
        progress.visible()

        webView.loadUrl(intent.getStringExtra(EXTRA_URL))
        webView.webChromeClient = object : WebChromeClient() {

            override fun onReceivedTitle(view: WebView, title: String) {
                titleBar.findViewById<TextView>(R.id.tvTitle).text = title
            }
        }

        webView.webViewClient = object : WebViewClient() {
            // Both branches return true, which tells the WebView the host handled the request. As
            // a result, non-taowo URLs reload in this same view instead of being handed to another
            // app.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                if (request.url.scheme == "taowo") {
                    Router.startUri(this@WebActivity, request.url.toString())
                } else {
                    view.loadUrl(request.url.toString())
                }
                return true
            }

            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                progress.invisible()
            }
        }
    }

    //设置用户登录态
    private fun setupCookie(){
        CacheManager.getUser()?.let {
            // If there is no cached user, no cookie is set. With a token of abc123, the cookie is
            // tk=abc123; path=/.
            val cookieString = String.format("tk=%s; path=/", it.auth_token)
            CookieManager.getInstance().setCookie(".cookie-host.example", cookieString)
        }
    }

    override fun onBackPressed() {
        // canGoBack checks this view's history, so the back key first unwinds pages loaded in
        // place.
        if(webView.canGoBack()){
            webView.goBack()
        }else{
            super.onBackPressed()
        }
    }
}
