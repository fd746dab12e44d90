/*
 * Drives the game pad overlay with synthetic touches and checks the key events it sends to the
 * WebView. KeyRecordingWebView takes over the WebView's key dispatch and appends each event to the
 * file-level keys list as down or up plus its key code; @Before empties the list. Panels are found
 * by position under the content view: child 1 holds the rocker and control panels, and child 2 is
 * the toggle. Two tests set GamePadManager's static fields by reflection before launch.
 */
package com.evmetec.sprunki3.gh.core

import android.app.Application
import android.content.res.AssetManager
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.evmetec.sprunki3.gh.AppProcessRunner
import com.evmetec.sprunki3.gh.launchApp
import java.io.FileNotFoundException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/** Records the key events that reach the WebView, which Robolectric's WebView drops. */
@Implements(WebView::class)
class KeyRecordingWebView : ShadowWebView() {
    @Implementation
    fun dispatchKeyEvent(event: KeyEvent): Boolean {
        keys += (if (event.action == KeyEvent.ACTION_DOWN) "down " else "up ") + event.keyCode
        return true
    }
}

/**
 * Top-level so the shadow that Robolectric creates and the test methods share one list.
 */
private val keys = mutableListOf<String>()

@RunWith(AppProcessRunner::class)
@Config(shadows = [KeyRecordingWebView::class])
class GamePadManagerTest {
    private lateinit var content: FrameLayout

    private fun start() {
        content = launchApp().get().findViewById(android.R.id.content)
    }

    private val panels get() = content.getChildAt(1) as FrameLayout
    private val rocker get() = panels.getChildAt(0) as ViewGroup
    private val ctrl get() = panels.getChildAt(1) as ViewGroup

    private fun touch(panel: ViewGroup, action: Int, x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        // Sent to the whole panel, so the pad's own hit testing picks the button from x and y.
        panel.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
    }

    private fun touch(panel: ViewGroup, action: Int, button: Int) {
        val view: View = panel.getChildAt(button)
        // Aims at the button's centre; view.x and view.y are relative to the panel, which matches
        // the event's coordinates.
        touch(panel, action, view.x + view.width / 2, view.y + view.height / 2)
    }

    // A null receiver sets a static field, which the next launch reads.
    private fun setField(name: String, value: Any) =
        GamePadManager::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, value)

    @Before
    fun keysAreRecorded() = keys.clear()

    @Test
    fun startLaysBothPanelsOverTheGame() {
        start()
        assertEquals(3, content.childCount)
        assertEquals(4, rocker.childCount)
        assertTrue((0 until 4).all { rocker.getChildAt(it) is ImageView })
        assertEquals(listOf("Space", "Z", "X", "Enter", "Esc"),
            (0 until ctrl.childCount).map { (ctrl.getChildAt(it) as TextView).text.toString() })
    }

    @Test
    fun arrowsPressSlideReleaseAndLetGoOffTheButtons() {
        start()
        touch(rocker, MotionEvent.ACTION_DOWN, 0)
        touch(rocker, MotionEvent.ACTION_MOVE, 0)
        // Sliding from button 0 onto button 1 releases the first key before pressing the next.
        touch(rocker, MotionEvent.ACTION_MOVE, 1)
        touch(rocker, MotionEvent.ACTION_UP, 1)
        assertEquals(listOf("down 19", "up 19", "down 22", "up 22"), keys)

        keys.clear()
        touch(rocker, MotionEvent.ACTION_DOWN, 2)
        // The rocker's bottom-left corner lies off every button: moving there releases the held
        // key, and the later UP sends nothing.
        touch(rocker, MotionEvent.ACTION_MOVE, 1f, rocker.height - 1f)
        touch(rocker, MotionEvent.ACTION_UP, 1f, rocker.height - 1f)
        assertEquals(listOf("down 20", "up 20"), keys)
    }

    @Test
    fun controlPanelHoldsItsOwnKeys() {
        start()
        // A rocker key stays held while control keys are tapped, so the two panels track their
        // presses apart.
        touch(rocker, MotionEvent.ACTION_DOWN, 3)
        touch(ctrl, MotionEvent.ACTION_DOWN, 0)
        touch(ctrl, MotionEvent.ACTION_UP, 0)
        touch(ctrl, MotionEvent.ACTION_DOWN, 4)
        touch(ctrl, MotionEvent.ACTION_UP, 4)
        touch(rocker, MotionEvent.ACTION_UP, 3)
        assertEquals(listOf("down 21", "down 62", "up 62", "down 111", "up 111", "up 21"), keys)
    }

    @Test
    fun toggleHidesAndShowsThePanels() {
        start()
        val toggle = content.getChildAt(2) as TextView
        toggle.performClick()
        assertEquals(View.GONE, panels.visibility)
        assertEquals("显示", toggle.text.toString())
        toggle.performClick()
        assertEquals(View.VISIBLE, panels.visibility)
        assertEquals("隐藏", toggle.text.toString())
    }

    @Test
    fun configWithBothPanelsOffAddsNothing() {
        setField("config", mapOf("show_rocker_panel" to false, "show_ctrl_panel" to false))
        start()
        assertEquals(1, content.childCount)
    }

    @Test
    fun missingConfigLeavesBindDoingNothing() {
        // Clearing isInit lets init run again with an Application whose assets throw, so no config
        // is read and the launch adds nothing.
        setField("isInit", false)
        GamePadManager.init(object : Application() {
            override fun getAssets(): AssetManager = throw FileNotFoundException("game_pad_config.json")
        })
        start()
        assertEquals(1, content.childCount)
    }
}
