package com.evmetec.sprunki3.gh

import android.content.Intent
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The app's start, run by the README's start command: Robolectric creates WebApplication from the
 * manifest, then the activity that the launcher intent names, and this prints what came up.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launch: Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(launch.component!!.className) as Class<WebActivity>
        val activity = Robolectric.buildActivity(activityClass, launch).setup().get()
        val fragment = activity.supportFragmentManager.findFragmentByTag(WebActivity.WEB_FRAGMENT_TAG)!!
        val webView = fragment.view as WebView

        println("application: ${app.javaClass.name}")
        println("activity:    ${activity.javaClass.name}")
        println("fragment:    ${fragment.javaClass.name} (tag ${fragment.tag})")
        println("loaded URL:  ${shadowOf(webView).lastLoadedUrl}")
    }
}
