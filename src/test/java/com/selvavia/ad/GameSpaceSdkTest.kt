/*
 * Tests the messaging between GameSpaceSdk and the ad service through AdServiceRecorder. It covers
 * the ad app launch at startup, the registration message on connect, and the content of reward and
 * dialog requests. It also covers requests made before the bind, reply dispatch to the current
 * listener, foreground listeners and debug-gated logging. The service answers each request, and
 * its replies reach the listener only after idle drains the main looper.
 */
package com.selvavia.ad

import android.content.ComponentName
import android.content.res.Configuration
import android.os.Message
import android.os.Process
import com.evmetec.sprunki3.gh.AppProcessRunner
import com.evmetec.sprunki3.gh.launchApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(AppProcessRunner::class)
class GameSpaceSdkTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val service = AdServiceRecorder()
    private val listener = HeardListener()

    @Test
    fun rewardRequestGoesToTheAdAppAndItsRepliesReachTheListener() {
        // Before any connect, the SDK has already started the ad app's launcher activity with this
        // process id as an extra; 0 is the default if the extra is absent.
        val launcher = shadowOf(app).nextStartedActivity
        assertEquals(ComponentName(AdConstants.GAMESPACE_PACKAGE, AdConstants.LAUNCHER_AD_ACTIVITY), launcher.component)
        assertEquals(Process.myPid(), launcher.getIntExtra(AdConstants.KEY_CLIENT_PID, 0))

        service.connect()
        // Connecting yields exactly one message, the registration. It carries the pid in arg1 and
        // the package name and SDK version in its data.
        val register = service.received.single()
        assertEquals(AdConstants.MSG_REGISTER, register.what)
        assertEquals(Process.myPid(), register.arg1)
        assertEquals(app.packageName, register.data.getString(AdConstants.KEY_CLIENT_PKG_NAME))
        assertEquals("1.1.0", register.data.getString(AdConstants.KEY_CLIENT_AD_SDK_VERSION))

        GameSpaceSdk.require("level-3-coins", listener)
        idle()
        val request = service.requests.single().data
        assertEquals("level-3-coins", request.getString(AdConstants.KEY_AD_PROTOCAL))
        assertEquals(AdConstants.TYPE_REWARD, request.getString(AdConstants.KEY_VIDEO_TYPE))
        assertEquals(Process.myPid(), request.getInt(AdConstants.KEY_CLIENT_PID))
        assertEquals(app.packageName, request.getString(AdConstants.KEY_CLIENT_PKG))
        assertEquals(Configuration.ORIENTATION_PORTRAIT, request.getInt(AdConstants.KEY_CLIENT_ORIENT))
        // A plain require leaves the dialog flag out entirely rather than setting it to false.
        assertFalse(request.containsKey(AdConstants.KEY_SHOW_DIALOG))
        // The replies arrive in the order show, complete, reward with the requested protocol, then
        // close.
        assertEquals(listOf("show", "complete", "reward level-3-coins", "close"), listener.heard)
    }

    @Test
    fun dialogRequestCarriesItsDialogKeys() {
        service.connect()
        GameSpaceSdk.requireDialog("revive", "Revive?", "Watch an ad to go on", listener)
        idle()
        val request = service.requests.single().data
        assertTrue(request.getBoolean(AdConstants.KEY_SHOW_DIALOG))
        assertEquals("Revive?", request.getString(AdConstants.KEY_DIALOG_TITLE))
        assertEquals("Watch an ad to go on", request.getString(AdConstants.KEY_DIALOG_REASON_CONFIRM))
    }

    @Test
    fun requestBeforeTheServiceIsBoundWaitsForTheFlush() {
        GameSpaceSdk.require("early", listener)
        idle()
        // With no bound service nothing is sent; the request is held and goes out as soon as
        // connect finishes.
        assertTrue(service.received.isEmpty())

        service.connect()
        assertEquals("early", service.requests.single().data.getString(AdConstants.KEY_AD_PROTOCAL))
        assertTrue(listener.heard.contains("reward early"))
    }

    @Test
    fun repliesGoToTheCurrentListenerAndAreDroppedWithoutOne() {
        val sdk = GameSpaceSdk.getInstance()
        sdk.setListener(listener)
        for (what in listOf(AdConstants.MSG_AD_CANCEL, AdConstants.MSG_VIDEO_ERROR, AdConstants.MSG_VIDEO_SKIPPED)) {
            // Replies are posted straight to the SDK's reply messenger, as the service would send
            // them.
            sdk.replyMessenger.send(Message.obtain(null, what))
        }
        idle()
        sdk.setListener(null)
        // With the listener cleared, this reply is dropped without error.
        sdk.replyMessenger.send(Message.obtain(null, AdConstants.MSG_AD_SHOW))
        idle()
        assertEquals(listOf("cancel", "error", "skipped"), listener.heard)
    }

    @Test
    fun foregroundSwitchesReachEachListenerOnce() {
        val other = HeardListener()
        GameSpaceSdk.getInstance().setOnForegroundListener(listener)
        // Registering the same listener twice still yields one callback per switch.
        GameSpaceSdk.getInstance().setOnForegroundListener(listener)
        GameSpaceSdk.getInstance().setOnForegroundListener(other)

        val controller = launchApp()
        assertTrue(GameSpaceSdk.getInstance().isAppForeground)
        // Pausing and stopping the only activity moves the app to the background.
        controller.pause().stop()
        assertFalse(GameSpaceSdk.getInstance().isAppForeground)

        assertEquals(listOf("foreground", "background"), listener.heard)
        assertEquals(listOf("foreground", "background"), other.heard)
    }

    @Test
    fun adLogWritesOnlyWhileDebugIsOn() {
        // debug is a global switch for AdLog; only the message logged while it is on reaches
        // ShadowLog.
        GameSpaceSdk.debug(false)
        AdLog.logError("AD_TEST", "off")
        GameSpaceSdk.debug(true)
        AdLog.logError("AD_TEST", "on")
        assertEquals(listOf("on"), ShadowLog.getLogsForTag("AD_TEST").map { it.msg })
    }
}
