/*
 * Checks ForegroundTimer's counting on Robolectric's paused main looper, where idleFor advances
 * fake time. Two tests launch the app with the ad service connected and count the interstitial
 * requests that reach it. The others drive a bare timer and record its ticks.
 */
package com.selvavia.ad

import android.os.Looper
import com.evmetec.sprunki3.gh.AppProcessRunner
import com.evmetec.sprunki3.gh.core.constants.AdProto
import com.evmetec.sprunki3.gh.launchApp
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AppProcessRunner::class)
class ForegroundTimerTest {
    private val service = AdServiceRecorder()
    private val ticks = mutableListOf<String>()

    private fun pass(time: Duration) = shadowOf(Looper.getMainLooper()).idleFor(time)

    private fun timer(interval: Long, repeatCount: Long) = object : ForegroundTimer(interval, repeatCount) {
        override fun onTick(tickCount: Long) { ticks += "tick $tickCount" }
        override fun onFinish() { ticks += "finish" }
    }

    @Test
    fun fiveMinutesInTheForegroundAskForOneInterstitial() {
        service.connect()
        launchApp()
        // One second short of five minutes nothing is sent; the next second crosses the mark, and
        // one interstitial request with the insert-in-screen protocol goes out.
        pass(Duration.ofMinutes(5).minusSeconds(1))
        assertEquals(0, service.requests.size)

        pass(Duration.ofSeconds(1))
        val request = service.requests.single().data
        assertEquals(AdProto.AD_INSERT_IN_SCREEN.toString(), request.getString(AdConstants.KEY_AD_PROTOCAL))
        assertEquals(AdConstants.TYPE_INTER, request.getString(AdConstants.KEY_VIDEO_TYPE))
    }

    @Test
    fun timeInTheBackgroundDoesNotCount() {
        service.connect()
        val controller = launchApp()
        pass(Duration.ofMinutes(2))
        // Ten minutes stopped add nothing to the two minutes already run, so three more foreground
        // minutes complete the five.
        controller.pause().stop()
        pass(Duration.ofMinutes(10))
        assertEquals(0, service.requests.size)

        controller.start().resume()
        pass(Duration.ofMinutes(3).minusSeconds(1))
        assertEquals(0, service.requests.size)
        pass(Duration.ofSeconds(1))
        assertEquals(1, service.requests.size)
    }

    @Test
    fun repeatCountEndsTheTimerWithOnFinish() {
        val timer = timer(1000, 2).start()
        pass(Duration.ofSeconds(10))
        // A repeatCount of 2 gives three ticks, numbered 1 to 3, then onFinish; starting again
        // counts from 1.
        assertEquals(listOf("tick 1", "tick 2", "tick 3", "finish"), ticks)

        ticks.clear()
        timer.start()
        pass(Duration.ofSeconds(10))
        assertEquals(listOf("tick 1", "tick 2", "tick 3", "finish"), ticks)
    }

    @Test
    fun cancelStopsTheTimer() {
        val timer = timer(1000, -1).start()
        pass(Duration.ofMillis(2500))
        // With a repeatCount of -1, ticks go on until cancel; two fired by 2.5 s, and the later
        // launch does not restart the timer.
        timer.cancel()
        launchApp()
        pass(Duration.ofSeconds(10))
        assertEquals(listOf("tick 1", "tick 2"), ticks)
    }
}
