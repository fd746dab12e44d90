package com.evmetec.sprunki3.gh

import android.view.ViewGroup
import android.widget.TextView
import com.selvavia.ad.AdConstants
import com.selvavia.ad.AdServiceRecorder
import com.selvavia.ad.GameSpaceSdk
import com.selvavia.ad.HeardListener
import com.selvavia.ad.idle
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The app's start, run by the README's start command: Robolectric creates WebApplication from the
 * manifest, then the activity that the launcher intent names (launchApp), and this prints what
 * came up. It shares the tests' helpers for the ad app's part.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val controller = launchApp()
        val activity = controller.get()
        val fragment = activity.supportFragmentManager.findFragmentByTag(WebActivity.WEB_FRAGMENT_TAG)!!
        val webView = controller.webView()

        println("application: ${app.javaClass.name}")
        println("activity:    ${activity.javaClass.name}")
        println("fragment:    ${fragment.javaClass.name} (tag ${fragment.tag})")
        println("loaded URL:  ${shadowOf(webView).lastLoadedUrl}")

        // The game pad that GamePadManager laid over the content: its panels, then the toggle.
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        val panels = content.getChildAt(1) as ViewGroup
        for (i in 0 until panels.childCount) {
            val panel = panels.getChildAt(i) as ViewGroup
            val buttons = (0 until panel.childCount).map { panel.getChildAt(it) }
                .map { "${(it as? TextView)?.text ?: "arrow"} keys ${it.tag}" }
            println("pad ${listOf("rocker", "control")[i]} panel: $buttons")
        }
        println("pad toggle:  ${(content.getChildAt(2) as TextView).text}")

        // The ad app's part: once the SDK has started the ad app's launcher activity, the
        // stand-in AdService is registered for its component and the SDK is told to connect.
        val adLauncher = shadowOf(app).nextStartedActivity
        println("ad app launched: ${adLauncher.component?.flattenToShortString()}")
        if (adLauncher.component?.className == AdConstants.LAUNCHER_AD_ACTIVITY) {
            AdServiceRecorder().connect()
        }
        val listener = HeardListener()
        GameSpaceSdk.require("start-example", listener)
        idle()
        println("ad listener heard: ${listener.heard}")
    }
}
