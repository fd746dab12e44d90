/*
 * Static, mutable game settings: a page address, a five-minute ad interval in milliseconds, and a
 * repeat count.
 */
package com.evmetec.sprunki3.gh.core;

/**
 * 小游戏全局参数。  时间单位：毫秒.
 */
public class GameEnv {

    public static String url = "https://game-host.example/sprunki/phase-3/index.html";

    public static long advInterval = 5 * 60 * 1000L; // 广告间隔时长

    public static long advRepeatCount = -1; // 广告重复的次数
}
