/*
 * Builds an on-screen game pad over an Android WebView from a JSON asset and turns touches on it
 * into key events sent to that WebView. init reads the asset once into the shared config map, and
 * bind must run after it; bind does nothing if init failed or if config turns both panels off.
 * bind lays out a rocker panel at bottom-left and a button panel at bottom-right, each a
 * FrameLayout whose children carry their key-code lists as view tags, plus a small toggle that
 * shows or hides both panels. Each panel's touch listener hit-tests its children, keeps the
 * pressed list in its own field, and pairs each down with a later up through dispatchKeyEvent.
 */
package com.evmetec.sprunki3.gh.core

import android.app.Activity
import android.app.Application
import android.content.Context
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ImageView.ScaleType.FIT_END
import android.widget.ImageView.ScaleType.FIT_START
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.children
import com.google.gson.Gson
import com.google.gson.stream.JsonReader
import com.evmetec.sprunki3.gh.R
import com.evmetec.sprunki3.gh.core.utils.XORUtils
import java.io.InputStreamReader

/**
 * Content: 游戏虚拟控制台管理类
 */
@Suppress("UNCHECKED_CAST")
object GamePadManager {

    /**
     * Parsed contents of game_pad_config.json, assigned only inside init; bind reads it only after
     * checking isInit, so the lateinit property is never read unset.
     */
    private lateinit var config: Map<String, Any>
    /**
     * Set only after the asset has been read and parsed without an exception; if init fails it
     * stays false, bind becomes a no-op, and a later init call tries again.
     */
    private var isInit: Boolean = false
    /**
     * Key codes of the rocker button that is currently held, or null when none is held; only the
     * rocker touch listener reads and writes it, so the rocker and the button panel each track
     * their own press.
     */
    private var lastRockerKeyCodes: List<Double>? = null
    private var lastCtrlKeyCodes: List<Double>? = null

    /**
     * Repeated calls after a successful load return at once, so the config is parsed at most once
     * per process; every exception is caught and printed, leaving isInit false.
     */
    fun init(application: Application) {
        if (!isInit) {
            try {
                val configInputStream = application.assets.open("game_pad_config.json")
                // The raw asset stream goes through XORUtils.proceed before any JSON parsing, so
                // the stored asset is not read as plain JSON.
                val decryptedInputStream = XORUtils.proceed(configInputStream)
                val reader = JsonReader(InputStreamReader(decryptedInputStream))
                // Gson maps JSON numbers to Double, which is why key codes are handled as
                // List<Double> throughout; reader.use closes the reader even when parsing throws.
                config = reader.use { Gson().fromJson<Map<String, Any>>(it, Map::class.java) }
                isInit = true
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Precondition: init has succeeded and the config holds show_rocker_panel and show_ctrl_panel
     * as booleans, otherwise these casts throw. Each call adds a new panel container and a new
     * toggle button to the activity's content view.
     */
    fun bind(activity: Activity, webView: WebView) {
        if (!isInit) {
            return
        }
        val showRockerPanel = config["show_rocker_panel"] as Boolean
        val showCtrlPanel = config["show_ctrl_panel"] as Boolean
        if (!showCtrlPanel && !showRockerPanel) {
            return
        }
        // android.R.id.content is the activity's root content frame, so the panels and toggle are
        // drawn above whatever layout the activity set, including the WebView.
        val contentView = activity.findViewById<FrameLayout>(android.R.id.content)
        // Shared parent of both panels, filling the screen so each panel can anchor to its own
        // bottom corner; the toggle button hides or shows this one view.
        val panelContainer = FrameLayout(webView.context)
        panelContainer.layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
        if (showRockerPanel) {
            val rockerContainer = FrameLayout(webView.context)
            // 180 dp wide by 188 dp high, anchored bottom-left with 8 dp margins.
            val layoutWidth = dp2Px(webView.context, 180f).toInt()
            val layoutHeight = dp2Px(webView.context, 188f).toInt()
            val param = FrameLayout.LayoutParams(layoutWidth, layoutHeight)
            param.gravity = Gravity.BOTTOM or Gravity.START
            param.marginStart = dp2Px(webView.context, 8f).toInt()
            param.bottomMargin = dp2Px(webView.context, 8f).toInt()
            // Each entry key of rocker_panel picks a built-in look through getRockerUiInfo, and
            // its keyCode array becomes the button's tag.
            val rockers = config["rocker_panel"] as Map<String, Any>
            rockers.entries.forEach {
                val properties = it.value as Map<String, Any>
                // Keys other than the four getRockerUiInfo knows return null, so those entries are
                // skipped silently.
                val rockerUiInfo = getRockerUiInfo(webView.context, it.key)
                if (rockerUiInfo != null) {
                    rockerContainer.addView(
                        createRockerButton(
                            webView,
                            rockerUiInfo,
                            properties["keyCode"] as List<Double>,
                        ),
                        createRockerButtonLayoutParams(rockerUiInfo),
                    )
                }
            }
            // The listener sits on the container, not on each child, so a drag that moves from one
            // rocker image onto another is seen as one gesture. Returning true on ACTION_DOWN is
            // what keeps later MOVE and UP events coming; if DOWN hits no button and nothing is
            // held, false is returned and the rest of that gesture goes elsewhere.
            rockerContainer.setOnTouchListener { v, event ->
                val container = v as FrameLayout
                // Children are checked in the order they were added, and the first one within
                // reach wins, so where enlarged hit areas overlap the earlier button takes the
                // touch.
                container.children.forEach {
                    // event coordinates are relative to this container, the same frame as the
                    // child's x and y, so the two can be compared directly.
                    val rockerConsumed = isTouchOnView(it, event)
                    if (rockerConsumed) {
                        val tag = it.tag
                        if (tag != null && tag is List<*>) {
                            val keyCodes = tag as List<Double>
                            // 判断当前触摸事件是按下，还是释放
                            when (event.action) {
                                // event.action is compared without masking, so pointer-down and
                                // pointer-up actions from a second finger fall into the else
                                // branch and release the held keys.
                                MotionEvent.ACTION_DOWN -> {
                                    lastRockerKeyCodes = keyCodes
                                    return@setOnTouchListener dispatchKeyEvent(
                                        webView,
                                        KeyEvent.ACTION_DOWN,
                                        keyCodes,
                                        event.action,
                                    )
                                }

                                // Moving within the same button sends nothing and falls through to
                                // return false; only crossing onto a button with a different key
                                // list sends up for the old list and down for the new one.
                                MotionEvent.ACTION_MOVE -> {
                                    // 如果按住状态下，附带滑动事件 Move，那么应当首先触发当前触控点的事件 Up，并触发下一个触控点的事件 Down
                                    if (!isKeyCodesEquals(lastRockerKeyCodes, keyCodes)) {
                                        // The old list gets its up before the new down, so the
                                        // WebView never sees both lists held at the same time from
                                        // this panel.
                                        lastRockerKeyCodes?.let {
                                            dispatchKeyEvent(
                                                webView,
                                                KeyEvent.ACTION_UP,
                                                it,
                                                event.action,
                                            )
                                        }
                                        // The field is updated before the down is sent, so the
                                        // next MOVE compares against the button just pressed.
                                        lastRockerKeyCodes = keyCodes
                                        return@setOnTouchListener dispatchKeyEvent(
                                            webView,
                                            KeyEvent.ACTION_DOWN,
                                            keyCodes,
                                            event.action,
                                        )
                                    }
                                }

                                else -> {
                                    // 首先根据 Action 判断，如果不是按下状态，查看最后是否有按下状态，若有，则立即触发释放事件
                                    lastRockerKeyCodes?.let {
                                        // The field is cleared before dispatching, so a later UP
                                        // or CANCEL in the same gesture does not release the same
                                        // keys twice.
                                        lastRockerKeyCodes = null
                                        return@setOnTouchListener dispatchKeyEvent(
                                            webView,
                                            KeyEvent.ACTION_UP,
                                            it,
                                            event.action,
                                        )
                                    }
                                }
                            }
                            // 已找到触摸到的按钮，不再继续查找
                            return@setOnTouchListener false
                        }
                    }
                }
                // 执行到这里，说明未触摸到任何按钮，那么，立即将之前的按下事件释放
                lastRockerKeyCodes?.let {
                    // Reached when the finger leaves every button's hit area: for example,
                    // dragging off the panel during a hold sends one up for the held list and
                    // clears the field.
                    lastRockerKeyCodes = null
                    return@setOnTouchListener dispatchKeyEvent(
                        webView,
                        KeyEvent.ACTION_UP,
                        it,
                        event.action,
                    )
                }
                // Nothing was held and nothing was hit, so the event is left to other views.
                return@setOnTouchListener false
            }
            // The rocker panel is 180 by 188 dp at bottom-left; its children are placed inside it
            // by their own gravity.
            panelContainer.addView(rockerContainer, param)
        }
        // The button panel mirrors the rocker setup with its own field, so a rocker hold and a
        // button hold can be active at the same time.
        if (showCtrlPanel) {
            val buttonContainer = FrameLayout(webView.context)
            // 220 dp wide by 152 dp high, anchored bottom-right with 24 dp margins.
            val layoutWidth = dp2Px(webView.context, 220f).toInt()
            val layoutHeight = dp2Px(webView.context, 152f).toInt()
            val param = FrameLayout.LayoutParams(layoutWidth, layoutHeight)
            param.gravity = Gravity.BOTTOM or Gravity.END
            param.marginEnd = dp2Px(webView.context, 24f).toInt()
            param.bottomMargin = dp2Px(webView.context, 24f).toInt()
            // Each entry key of ctrl_panel picks a size and position through getCtrlUiInfo, and
            // each entry must also carry a label string.
            val ctrls = config["ctrl_panel"] as Map<String, Any>
            ctrls.entries.forEach {
                val properties = it.value as Map<String, Any>
                // Only keys A to E give a button; any other key returns null and is skipped.
                val uiInfo = getCtrlUiInfo(
                    webView.context,
                    it.key,
                    properties["label"] as String,
                )
                if (uiInfo != null) {
                    buttonContainer.addView(
                        createCtrlButton(
                            webView,
                            properties["keyCode"] as List<Double>,
                            uiInfo,
                        ),
                        createCtrlButtonLayoutParams(uiInfo),
                    )
                }
            }
            // Same hit-test and press tracking as the rocker listener, applied to the text buttons
            // and lastCtrlKeyCodes.
            buttonContainer.setOnTouchListener { v, event ->
                val container = v as FrameLayout
                container.children.forEach {
                    val ctrlConsumed = isTouchOnView(it, event)
                    if (ctrlConsumed) {
                        val tag = it.tag
                        if (tag != null && tag is List<*>) {
                            val keyCodes = tag as List<Double>
                            // 判断当前触摸事件是按下，还是释放
                            when (event.action) {
                                MotionEvent.ACTION_DOWN -> {
                                    lastCtrlKeyCodes = keyCodes
                                    return@setOnTouchListener dispatchKeyEvent(
                                        webView,
                                        KeyEvent.ACTION_DOWN,
                                        keyCodes,
                                        event.action,
                                    )
                                }

                                MotionEvent.ACTION_MOVE -> {
                                    // 如果按住状态下，附带滑动事件 Move，那么应当首先触发当前触控点的事件 Up，并触发下一个触控点的事件 Down
                                    if (!isKeyCodesEquals(lastCtrlKeyCodes, keyCodes)) {
                                        lastCtrlKeyCodes?.let {
                                            dispatchKeyEvent(
                                                webView,
                                                KeyEvent.ACTION_UP,
                                                it,
                                                event.action,
                                            )
                                        }
                                        lastCtrlKeyCodes = keyCodes
                                        return@setOnTouchListener dispatchKeyEvent(
                                            webView,
                                            KeyEvent.ACTION_DOWN,
                                            keyCodes,
                                            event.action,
                                        )
                                    }
                                }

                                else -> {
                                    // 首先根据 Action 判断，如果不是按下状态，查看最后是否有按下状态，若有，则立即触发释放事件
                                    lastCtrlKeyCodes?.let {
                                        lastCtrlKeyCodes = null
                                        return@setOnTouchListener dispatchKeyEvent(
                                            webView,
                                            KeyEvent.ACTION_UP,
                                            it,
                                            event.action,
                                        )
                                    }
                                }
                            }
                            // 已找到触摸到的按钮，不再继续查找
                            return@setOnTouchListener false
                        }
                    }
                }
                // 执行到这里，说明未触摸到任何按钮，那么，立即将之前的按下事件释放
                lastCtrlKeyCodes?.let {
                    lastCtrlKeyCodes = null
                    return@setOnTouchListener dispatchKeyEvent(
                        webView,
                        KeyEvent.ACTION_UP,
                        it,
                        event.action,
                    )
                }
                return@setOnTouchListener false
            }
            // The button panel is 220 by 152 dp at bottom-right with 24 dp margins, so children
            // placed with larger margins can be clipped by its bounds.
            panelContainer.addView(buttonContainer, param)
        }
        // The toggle starts labelled for hiding because the panels are added visible.
        val panelControlButton = createPanelControlButton(webView)
        val panelLayoutParams = createPanelControlLayoutParams(webView)
        // Visibility is flipped on the shared container only, so both panels hide and show
        // together; GONE also stops them from taking touches.
        panelControlButton.setOnClickListener {
            if (panelContainer.visibility == VISIBLE) {
                panelControlButton.text = "显示"
                panelContainer.visibility = GONE
            } else {
                panelControlButton.text = "隐藏"
                panelContainer.visibility = VISIBLE
            }
        }
        // The panel container is added before the toggle, so the toggle is drawn above the
        // full-screen container and stays reachable.
        contentView.addView(panelContainer)
        contentView.addView(panelControlButton, panelLayoutParams)
    }

    /**
     * The key-code list is stored as the view tag, which the panel's touch listener reads back;
     * the image view has no click listener of its own.
     */
    private fun createRockerButton(
        webView: WebView,
        info: RockerUiInfo,
        keyCodes: List<Double>,
    ): ImageView {
        val result = ImageView(webView.context)
        result.setImageResource(info.icon)
        result.scaleType = info.scaleType
        result.tag = keyCodes
        return result
    }

    /**
     * Size and gravity come from RockerUiInfo, already in pixels, so each rocker image sits at its
     * own edge of the 180 by 188 dp container.
     */
    private fun createRockerButtonLayoutParams(uiInfo: RockerUiInfo): FrameLayout.LayoutParams {
        val result = FrameLayout.LayoutParams(uiInfo.width.toInt(), uiInfo.height.toInt())
        result.gravity = uiInfo.gravity
        return result
    }

    /**
     * Like the rocker images, these text buttons hold their key codes in the tag and receive no
     * listener themselves; text size is in sp from CtrlUiInfo.
     */
    private fun createCtrlButton(
        webView: WebView,
        keyCodes: List<Double>,
        ctrlUiInfo: CtrlUiInfo,
    ): TextView {
        val result = TextView(webView.context)
        result.text = ctrlUiInfo.label
        result.textSize = ctrlUiInfo.labelSize
        result.tag = keyCodes
        // Shares its background and text colour with the panel toggle button.
        result.background = ContextCompat.getDrawable(
            webView.context,
            R.drawable.ic_ctrl_background,
        )
        result.setTextColor(
            ContextCompat.getColor(
                webView.context,
                R.color.sdg_text_subtitle_light,
            ),
        )
        result.gravity = Gravity.CENTER
        return result
    }

    /**
     * The toggle is drawn at 30 percent opacity so it stays faint over the game.
     */
    private fun createPanelControlButton(
        webView: WebView,
    ): TextView {
        val result = TextView(webView.context)
        result.text = "隐藏"
        result.textSize = 10f
        result.background = ContextCompat.getDrawable(
            webView.context,
            R.drawable.ic_ctrl_background,
        )
        result.setTextColor(
            ContextCompat.getColor(
                webView.context,
                R.color.sdg_text_subtitle_light,
            ),
        )
        result.alpha = 0.3f
        result.gravity = Gravity.CENTER
        return result
    }

    /**
     * A 36 dp square pinned to the top centre, 15 dp below the top edge of the content view.
     */
    private fun createPanelControlLayoutParams(
        webView: WebView,
        ): FrameLayout.LayoutParams {
        val layoutWidth = dp2Px(webView.context, 36f).toInt()
        val layoutHeight = dp2Px(webView.context, 36f).toInt()
        val result = FrameLayout.LayoutParams(layoutWidth, layoutHeight)
        result.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
        result.topMargin = dp2Px(webView.context, 15f).toInt()
        return result
    }

    /**
     * Every control button is anchored to the container's bottom-right corner, and its place is
     * set only by the two margins from CtrlUiInfo.
     */
    private fun createCtrlButtonLayoutParams(uiInfo: CtrlUiInfo): FrameLayout.LayoutParams {
        val result = FrameLayout.LayoutParams(uiInfo.width.toInt(), uiInfo.height.toInt())
        // Example: button C with 82 dp bottom and right margins and a 48 dp size sits 82 dp up and
        // 82 dp left of the corner, overlapping neither A, which fills the 100 dp corner square,
        // nor B or D.
        result.gravity = Gravity.BOTTOM or Gravity.END
        result.bottomMargin = uiInfo.bottomMargin.toInt()
        result.rightMargin = uiInfo.rightMargin.toInt()
        return result
    }

    /**
     * Maps a rocker config key to a fixed image, placement and size; horizontal pieces are 80 by
     * 48 dp and vertical ones 48 by 80 dp, scaled toward the container's centre by FIT_END or
     * FIT_START.
     */
    private fun getRockerUiInfo(context: Context, code: String): RockerUiInfo? {
        return when (code) {
            "6" -> RockerUiInfo(
                Gravity.CENTER_VERTICAL or Gravity.START,
                R.drawable.ic_rocker_left,
                dp2Px(context, 80f),
                dp2Px(context, 48f),
                FIT_END,
            )

            "0" -> RockerUiInfo(
                Gravity.CENTER_HORIZONTAL or Gravity.TOP,
                R.drawable.ic_rocker_top,
                dp2Px(context, 48f),
                dp2Px(context, 80f),
                FIT_END,
            )

            "2" -> RockerUiInfo(
                Gravity.CENTER_VERTICAL or Gravity.END,
                R.drawable.ic_rocker_right,
                dp2Px(context, 80f),
                dp2Px(context, 48f),
                FIT_START,
            )

            "4" -> RockerUiInfo(
                Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL,
                R.drawable.ic_rocker_bottom,
                dp2Px(context, 48f),
                dp2Px(context, 80f),
                FIT_START,
            )

            else -> null
        }
    }

    /**
     * Maps a control config key to its label, text size and place; A is the large 100 dp corner
     * button with 24 sp text, the rest are 48 dp with 14 sp text.
     */
    private fun getCtrlUiInfo(context: Context, code: String, label: String): CtrlUiInfo? {
        return when (code) {
            "A" -> CtrlUiInfo(
                label,
                24f,
                dp2Px(context, 0f),
                dp2Px(context, 0f),
                dp2Px(context, 100f),
                dp2Px(context, 100f),
            )

            "C" -> CtrlUiInfo(
                label,
                14f,
                dp2Px(context, 82f),
                dp2Px(context, 82f),
                dp2Px(context, 48f),
                dp2Px(context, 48f),
            )

            "B" -> CtrlUiInfo(
                label,
                14f,
                dp2Px(context, 12f),
                dp2Px(context, 104f),
                dp2Px(context, 48f),
                dp2Px(context, 48f),
            )

            "D" -> CtrlUiInfo(
                label,
                14f,
                dp2Px(context, 104f),
                dp2Px(context, 16f),
                dp2Px(context, 48f),
                dp2Px(context, 48f),
            )

            "E" -> CtrlUiInfo(
                label,
                14f,
                dp2Px(context, 12f),
                dp2Px(context, 172f),
                dp2Px(context, 48f),
                dp2Px(context, 48f),
            )

            else -> null
        }
    }

    /**
     * Converts dp to pixels with the display density: at density 2.0, 180 dp gives 360 px. Callers
     * truncate with toInt for layout sizes.
     */
    private fun dp2Px(context: Context, dpValue: Float): Float {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dpValue,
            context.resources.displayMetrics,
        )
    }

    /**
     * Hit test against the child's bounds in its parent, grown by a fixed margin on all four
     * sides.
     */
    private fun isTouchOnView(childView: View, event: MotionEvent): Boolean {
        val touchX = event.x
        val touchY = event.y
        val viewLeft = childView.x
        val viewTop = childView.y
        val viewWidth = childView.width
        val viewHeight = childView.height
        // The margin is 20 pixels, not dp, so the reach it adds depends on screen density.
        val correctedWidth = 20
        // Example: a child at x 100 and width 48 accepts touchX from 80 to 168 inclusive; the same
        // rule applies to y with height.
        return touchX >= viewLeft - correctedWidth && touchX <= viewWidth + viewLeft + correctedWidth && touchY >= viewTop - correctedWidth && touchY <= viewHeight + viewTop + correctedWidth
    }

    /**
     * Sends one KeyEvent of the given key action for each code, in list order, straight to the
     * WebView. The action argument is the MotionEvent action and is used only in the log line.
     */
    private fun dispatchKeyEvent(
        view: View,
        event: Int,
        keyCodes: List<Double>,
        action: Int,
    ): Boolean {
        Log.d(
            "DispatchKeyEvent",
            "Dispatch Key Event: event: $event, keyCode: $keyCodes, from: $action",
        )

        // Each Double from the config is truncated to an Int key code; an empty list sends nothing
        // yet still counts as handled.
        keyCodes.forEach {
            view.dispatchKeyEvent(KeyEvent(event, it.toInt()))
        }

        // Always true, so every path that dispatches also reports the touch as consumed to the
        // framework.
        return true
    }

    /**
     * Element-by-element comparison of two key lists, where two nulls count as equal and one null
     * against a list does not.
     */
    private fun isKeyCodesEquals(keyCodes0: List<Double>?, keyCodes1: List<Double>?): Boolean {
        // Covers the case where both are null, and the case where both refer to the same list.
        if (keyCodes0 == keyCodes1) {
            return true
        }
        if (keyCodes0 == null || keyCodes1 == null) {
            return false
        }
        if (keyCodes0.size != keyCodes1.size) {
            return false
        }
        for (index in keyCodes0.indices) {
            if (keyCodes0[index] != keyCodes1[index]) {
                return false
            }
        }
        return true
    }

    /**
     * Layout data for one rocker image; width and height are already in pixels, and icon is a
     * drawable resource id.
     */
    private class RockerUiInfo(
        val gravity: Int,
        val icon: Int,
        val width: Float,
        val height: Float,
        val scaleType: ImageView.ScaleType,
    )

    /**
     * Layout data for one control button; the margins and size are in pixels, while labelSize is a
     * text size in sp.
     */
    private class CtrlUiInfo(
        val label: String,
        val labelSize: Float,
        val bottomMargin: Float,
        val rightMargin: Float,
        val width: Float,
        val height: Float,
    )
}
