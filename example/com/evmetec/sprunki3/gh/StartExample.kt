package com.evmetec.sprunki3.gh

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import com.selvavia.ad.AdConstants
import com.selvavia.ad.AdInteractionListener
import com.selvavia.ad.GameSpaceSdk
import com.selvavia.gamespace.ad.service.AdService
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
            val adService = Robolectric.buildService(AdService::class.java).create().get()
            shadowOf(app).setComponentNameAndServiceForBindService(
                ComponentName(AdConstants.GAMESPACE_PACKAGE, AdConstants.AD_SERVICE), adService.onBind(launch)
            )
            app.sendBroadcast(Intent(AdConstants.ACTION_CONNECTABLE))
            shadowOf(Looper.getMainLooper()).idle()
        }
        val heard = mutableListOf<String>()
        GameSpaceSdk.require("start-example", object : AdInteractionListener {
            override fun onAdCancel() { heard += "cancel" }
            override fun onVideoError() { heard += "video error" }
            override fun onAdShow() { heard += "show" }
            override fun onAdClose() { heard += "close" }
            override fun onVideoSkipped() { heard += "skipped" }
            override fun onVideoComplete() { heard += "complete" }
            override fun onRewardArrived(adProtocal: String?) { heard += "reward $adProtocal" }
        })
        shadowOf(Looper.getMainLooper()).idle()
        println("ad listener heard: $heard")
    }
}
