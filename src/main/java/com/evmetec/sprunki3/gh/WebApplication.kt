package com.evmetec.sprunki3.gh

import android.app.Application
import com.evmetec.sprunki3.gh.core.GamePadManager
import com.selvavia.ad.GameSpaceSdk

class WebApplication: Application() {
    override fun onCreate() {
        super.onCreate()

        // GameSpaceSdk is set up before GamePadManager, and its debug mode follows the build type.
        GameSpaceSdk.init(this)
        GameSpaceSdk.debug(BuildConfig.DEBUG)

        GamePadManager.init(this)
    }
}
