/*
 * Abstract tick timer, driven by a main-looper Handler, that counts time only while the app is in
 * the foreground. start posts the first tick and registers a foreground listener with
 * GameSpaceSdk. Going to the background removes the pending tick and adds the time run so far to
 * pausedElapsed. Coming back posts a tick for the rest of the interval. Each tick calls onTick
 * with a 1-based count and schedules a full interval until the count passes repeatCount, then
 * unregisters the listener and calls onFinish.
 */
package com.selvavia.ad;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

/**
 * 定时器，只有在App为前台存活的时候才会执行计时任务
 * 当App从前台切到后台，计时器暂停执行；当App从后台切到前台，计时器恢复执行，时间顺承上次暂停时的时间继续计时
 */
public abstract class ForegroundTimer {

    private static final int MSG_TICK = 1;                  // 指定消息类型为“tick”
    private final long interval;                            // 正常情况下回调函数的执行时间间隔
    private final long repeatCount;              // 重复次数

    private long lastResumeTime;                            // 最后一次开始或恢复计时的时间
    /**
     * Reset to 0 by start and after every tick, so it holds only the foreground time already spent
     * within the current interval.
     */
    private long pausedElapsed;                             // 当前单位时间内，暂停前已累计的计时
    private long tickCount;                     // 已回调的单位时间数
    private boolean cancelled = false;
    private boolean finished = false;

    private IAppForegroundListener foregroundListener;      // 前后台切换监听器

    /**
     * interval is the tick period in ms. Any negative repeatCount means repeating without end
     * (Long.MAX_VALUE).
     */
    public ForegroundTimer(long interval, long repeatCount) {
        this.repeatCount = repeatCount < 0 ? Long.MAX_VALUE : repeatCount;
        this.tickCount = 0;
        this.interval = interval;

        foregroundListener = new IAppForegroundListener() {
            @Override
            public void onForeground() {
                AdLog.logError("FOREGROUNDTIMER", "foreground timer resume");
                resumeTimer();
            }

            @Override
            public void onBackground() {
                AdLog.logError("FOREGROUNDTIMER", "background timer stop");
                pauseTimer();
            }
        };
    }

    private void resumeTimer() {
        // Does nothing when a tick is already queued, so a foreground event right after start does
        // not post a second tick. A finished timer also stays silent.
        if (!handler.hasMessages(MSG_TICK) && !finished) {
            lastResumeTime = SystemClock.elapsedRealtime();
            // Example: with an interval of 300000 and 120000 ms run before going to the
            // background, the next tick fires 180000 ms after the app returns.
            handler.sendMessageDelayed(handler.obtainMessage(MSG_TICK), interval - pausedElapsed);
        }
    }

    private void pauseTimer() {
        // 暂停期间取消所有待触发的tick
        handler.removeMessages(MSG_TICK);
        if (!finished) {
            // Adds only the time since the last start or resume. A finished timer has no pending
            // interval, so nothing is added.
            pausedElapsed += SystemClock.elapsedRealtime() - lastResumeTime;
        }
    }

    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Inside the Handler, this is the Handler, so this lock is separate from the timer's
            // own monitor that start and cancel take.
            synchronized (this) {
                if (cancelled || finished) return;

                onTick(++tickCount);
                // The timer fires repeatCount + 1 ticks in all. Example: with repeatCount 2, ticks
                // 1 and 2 reschedule (0 < 2, 1 < 2), and tick 3 finds 2 < 2 false and finishes.
                // With Long.MAX_VALUE it keeps going.
                if (tickCount - 1 < repeatCount) {
                    lastResumeTime = SystemClock.elapsedRealtime();
                    pausedElapsed = 0;
                    // 发起下一次tick
                    removeMessages(MSG_TICK);
                    sendMessageDelayed(obtainMessage(MSG_TICK), interval);
                } else {
                    finished = true;
                    // A finished timer takes no more foreground switches; start() registers again.
                    GameSpaceSdk.getInstance().removeForegroundListener(foregroundListener);
                    onFinish();
                }
            }
        }
    } ;

    /**
     * Leaves tickCount and pausedElapsed as they are. Only start resets them, so a cancelled timer
     * can run again only by starting over.
     */
    public final synchronized void cancel() {
        GameSpaceSdk.getInstance().removeForegroundListener(foregroundListener);
        cancelled = true;
        handler.removeMessages(MSG_TICK);
    }

    public void onFinish() {

    }

    public abstract void onTick(long tickCount);

    /**
     * The same as start: progress is discarded and a full interval begins from tick 0.
     */
    public void reset() {
        start();
    }

    public final synchronized ForegroundTimer start() {
        AdLog.logError("FOREGROUNDTIMER", "timer start()");
        finished = false;
        cancelled = false;
        tickCount = 0;
        lastResumeTime = SystemClock.elapsedRealtime();
        pausedElapsed = 0;

        handler.removeMessages(MSG_TICK);
        handler.sendMessageDelayed(handler.obtainMessage(MSG_TICK), interval);

        // setOnForegroundListener ignores duplicates, so repeated start calls keep the listener
        // registered once.
        GameSpaceSdk.getInstance().setOnForegroundListener(foregroundListener);

        return this;
    }
}
