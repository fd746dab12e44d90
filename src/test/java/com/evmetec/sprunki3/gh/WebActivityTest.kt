/*
 * Checks the launched activity. It comes up under WebApplication, with the web fragment on the
 * game URL and the system bars hidden. Back presses step through WebView history before finishing,
 * and the WebViewClient claims non-web and external links. Each test starts with launchApp and
 * reaches the WebView by the fragment's tag.
 */
package com.evmetec.sprunki3.gh

import android.view.WindowInsets
import com.evmetec.sprunki3.gh.core.GameEnv
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AppProcessRunner::class)
class WebActivityTest {

    @Test
    fun startShowsTheGameFragmentFullScreenOnTheGameUrl() {
        val controller = launchApp()
        val activity = controller.get()

        assertTrue(activity.application is WebApplication)
        val fragment = activity.supportFragmentManager.findFragmentByTag(WebActivity.WEB_FRAGMENT_TAG)
        assertTrue(fragment is WebFragment)
        assertEquals(GameEnv.url, shadowOf(controller.webView()).lastLoadedUrl)
        val insets = activity.window.decorView.rootWindowInsets
        assertFalse(insets.isVisible(WindowInsets.Type.statusBars()))
        assertFalse(insets.isVisible(WindowInsets.Type.navigationBars()))
    }

    @Test
    fun backOnTheStartPageFinishesAndElsewhereGoesBack() {
        val controller = launchApp()
        val webView = controller.webView()
        // Two entries, the start page and then a deeper page: the first back returns to the start
        // page and the second finishes the activity.
        shadowOf(webView).pushEntryToHistory(GameEnv.url)
        shadowOf(webView).pushEntryToHistory("https://game-host.example/sprunki/phase-3/level.html")

        controller.get().onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(controller.get().isFinishing)

        controller.get().onBackPressedDispatcher.onBackPressed()
        assertTrue(controller.get().isFinishing)
    }

    @Test
    fun backWithNoEarlierPageFinishes() {
        val controller = launchApp()
        // With one entry there is nothing to go back to, so back finishes at once.
        shadowOf(controller.webView()).pushEntryToHistory("https://game-host.example/sprunki/phase-3/")

        controller.get().onBackPressedDispatcher.onBackPressed()
        assertTrue(controller.get().isFinishing)
    }

    @Test
    fun externalLinksAreClaimedAndOtherLinksLoad() {
        val webView = launchApp().webView()
        val client = webView.webViewClient

        // True means the client handled the URL and the WebView will not load it; only the
        // game-host page gets false.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("steam://run/1234")))
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://www.youtube.com/watch?v=1")))
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://game-host.example/next.html")))
    }
}
