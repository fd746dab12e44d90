/*
 * Test helpers for the ad side. The recorder sits between GameSpaceSdk and an AdService that
 * Robolectric creates, and HeardListener logs callbacks as strings. connect registers the
 * recorder's binder for the ad service component, broadcasts the connectable action, then drains
 * the main looper so the SDK's bind and registration finish before it returns.
 */
package com.selvavia.ad

import android.content.ComponentName
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Messenger
import com.selvavia.gamespace.ad.service.AdService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Does the ad app's part: registers the stand-in AdService for its component, behind a recorder
 * of what reaches it, and says it can be connected.
 */
class AdServiceRecorder {
    val received = mutableListOf<Message>()
    private val service = Messenger(Robolectric.buildService(AdService::class.java).create().get().onBind(Intent()))
    private val recorder = Messenger(object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            // Message.obtain copies the message, because the original is recycled once
            // handleMessage returns; one copy is kept and the other forwarded to the service.
            received += Message.obtain(msg)
            service.send(Message.obtain(msg))
        }
    })

    val requests get() = received.filter { it.what == AdConstants.MSG_REQUEST_AD }

    fun connect() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(AdConstants.GAMESPACE_PACKAGE, AdConstants.AD_SERVICE), recorder.binder
        )
        app.sendBroadcast(Intent(AdConstants.ACTION_CONNECTABLE))
        idle()
    }
}

/**
 * Runs every task now due on the main looper, where the SDK's replies and callbacks are delivered.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Writes down each callback it hears. */
class HeardListener : AdInteractionListener, IAppForegroundListener {
    val heard = mutableListOf<String>()
    override fun onAdCancel() { heard += "cancel" }
    override fun onVideoError() { heard += "error" }
    override fun onAdShow() { heard += "show" }
    override fun onAdClose() { heard += "close" }
    override fun onVideoSkipped() { heard += "skipped" }
    override fun onVideoComplete() { heard += "complete" }
    override fun onRewardArrived(adProtocal: String?) { heard += "reward $adProtocal" }
    override fun onForeground() { heard += "foreground" }
    override fun onBackground() { heard += "background" }
}
