package com.evmetec.sprunki3.gh

import android.net.http.SslError
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import com.evmetec.sprunki3.gh.core.GameEnv
import com.evmetec.sprunki3.gh.core.GamePadManager
import com.evmetec.sprunki3.gh.core.WebPageFinishedHandler
import com.evmetec.sprunki3.gh.core.WebRequestInterceptorManager
import com.evmetec.sprunki3.gh.core.WebUrlLoadingOverriderManager
import com.evmetec.sprunki3.gh.databinding.FragmentWebBinding

class WebFragment: Fragment() {
    private lateinit var binding: FragmentWebBinding

    private val webPageFinishedHandler = WebPageFinishedHandler.default()

    private val webRequestInterceptor = WebRequestInterceptorManager.default()

    private val webUrlLoadingOverriderManager = WebUrlLoadingOverriderManager.default()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentWebBinding.inflate(inflater, container, false)
        return binding.root
    }

    /**
     * Forwards the fragment lifecycle to the WebView so it pauses and resumes with the screen.
     */
    override fun onPause() {
        super.onPause()
        binding.root.onPause()

    }

    override fun onResume() {
        super.onResume()
        binding.root.onResume()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        binding.root.saveState(outState)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The WebView is destroyed here but binding still refers to it, so it must not be touched
        // after this point.
        binding.root.destroy()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Back walks the WebView history and finishes the activity once the current entry is the
        // start URL or no earlier entry is left. The callback is tied to viewLifecycleOwner, so it
        // goes away with the view.
        activity?.onBackPressedDispatcher?.addCallback(viewLifecycleOwner,
            object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                val history = binding.root.copyBackForwardList()
                val currentItem = history.currentItem
                // This is an exact string match, so any other form of the start URL leads to
                // goBack instead of finishing while an earlier entry exists.
                if (currentItem?.url == GameEnv.url || !binding.root.canGoBack()) {
                    activity?.finish()
                } else {
                    binding.root.goBack()
                }
            }
        })

        // Enabled before the first load so the start page can already set cookies.
        CookieManager.getInstance().setAcceptCookie(true)

        binding.root.apply {
            settings.apply {
                // 设置此属性，可任意比例缩放。
                useWideViewPort = true
                // 缩放至屏幕的大小
                loadWithOverviewMode = true
                // 不出现缩放的工具
                displayZoomControls = false

                // WebView是否使用缓存
                cacheMode = WebSettings.LOAD_DEFAULT

                // 其他细节操作
                loadsImagesAutomatically = true  //支持自动加载图片
                javaScriptEnabled = true //支持js
                allowFileAccess = true //设置可以访问文件
                allowContentAccess = true // 启用或禁用Webview内部的content URL访问。
                domStorageEnabled = true  // DOM Storage
                setGeolocationEnabled(true)  // 允许地理位置
                javaScriptCanOpenWindowsAutomatically = true  //支持通过JS打开新窗口
                databaseEnabled = true // 数据库存储API是否可用。
            }

            webViewClient = object: WebViewClient() {
                override fun shouldOverrideUrlLoading(
                    view: WebView,
                    request: WebResourceRequest
                ): Boolean {
                    // Overriders get the first chance. Returning true means the URL was handled
                    // and the WebView does not load it.
                    if (webUrlLoadingOverriderManager.overrideUrlLoading(view, request)) {
                        return true
                    }
                    return super.shouldOverrideUrlLoading(view, request)
                }

                override fun onReceivedSslError(
                    view: WebView,
                    handler: SslErrorHandler,
                    error: SslError
                ) {
                    // Any certificate error aborts the load, and the page is never shown over that
                    // connection.
                    handler.cancel()
                }

                // Called on a WebView background thread. A non-null interceptor response replaces
                // the network request, and null falls through to normal loading. requireContext
                // throws if the fragment is detached.
                override fun shouldInterceptRequest(
                    view: WebView,
                    request: WebResourceRequest
                ): WebResourceResponse? {
                    webRequestInterceptor.load(requireContext(), view, request)?.let {
                        return it
                    }
                    return super.shouldInterceptRequest(view, request)
                }

                override fun onPageFinished(view: WebView, url: String) {
                    // Every finished page is passed to the handler, not only the start URL.
                    webPageFinishedHandler.handle(view, url)
                }
            }


            // The start URL is loaded unless saved state brought back the WebView's pages.
            if (savedInstanceState == null || this@apply.restoreState(savedInstanceState) == null) {
                loadUrl(GameEnv.url)
            }
        }

        // The game pad is laid over the screen once the WebView that takes its keys exists.
        GamePadManager.bind(requireActivity(), binding.root)
    }
}
