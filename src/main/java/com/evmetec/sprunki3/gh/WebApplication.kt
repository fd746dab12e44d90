/*
 * Sets up the ad SDK when the process starts, with debug mode following the build type. It then
 * starts a foreground timer that queues an interstitial ad request on each tick, and last it
 * initializes the game pad manager.
 */
package com.evmetec.sprunki3.gh

import android.app.Application
import com.evmetec.sprunki3.gh.core.GameEnv
import com.evmetec.sprunki3.gh.core.GamePadManager
import com.evmetec.sprunki3.gh.core.constants.AdProto
import com.selvavia.ad.AdConstants
import com.selvavia.ad.AdRequestBuilder
import com.selvavia.ad.ForegroundTimer
import com.selvavia.ad.GameSpaceSdk

class WebApplication: Application() {
    override fun onCreate() {
        super.onCreate()

        // init runs first because each onTick reaches the SDK through getInstance.
        GameSpaceSdk.init(this)
        GameSpaceSdk.debug(BuildConfig.DEBUG)

        // Asks the ad app for an interstitial after each GameEnv.advInterval of foreground time.
        object : ForegroundTimer(GameEnv.advInterval, GameEnv.advRepeatCount) {
            override fun onTick(tickCount: Long) {
                GameSpaceSdk.getInstance().enqueueMessage(
                    AdRequestBuilder()
                        .setProtocol(AdProto.AD_INSERT_IN_SCREEN.toString())
                        .setVideoType(AdConstants.TYPE_INTER)
                )
            }
        }.start()

        GamePadManager.init(this)
    }
}
