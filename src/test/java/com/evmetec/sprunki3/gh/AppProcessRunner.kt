package com.evmetec.sprunki3.gh

import android.content.Intent
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.net.Uri
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.internal.bytecode.InstrumentationConfiguration
import org.junit.runners.model.FrameworkMethod

/**
 * Gives each test a sandbox of its own, as each start of the app is a new process: the app's
 * singletons (GameSpaceSdk, GamePadManager) would otherwise carry one test's Application into the
 * next. The extra name only sets the sandbox apart; no class has it.
 */
class AppProcessRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration =
        InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
            .doNotAcquireClass("${method.declaringClass.name}.${method.name}")
            .build()
}

/** Starts the app as the launcher does: the manifest's MAIN/LAUNCHER intent. */
@Suppress("UNCHECKED_CAST")
fun launchApp(): ActivityController<WebActivity> {
    val app = RuntimeEnvironment.getApplication()
    val intent: Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    val activityClass = Class.forName(intent.component!!.className) as Class<WebActivity>
    return Robolectric.buildActivity(activityClass, intent).setup()
}

fun ActivityController<WebActivity>.webView(): WebView =
    get().supportFragmentManager.findFragmentByTag(WebActivity.WEB_FRAGMENT_TAG)!!.view as WebView

/** The request that the web engine hands to the WebViewClient. */
fun request(url: String) =
    object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = false
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
