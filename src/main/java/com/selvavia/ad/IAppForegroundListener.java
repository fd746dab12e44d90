/*
 * One callback per direction as the app enters or leaves the foreground.
 */
package com.selvavia.ad;

/**
 * App前后台切换监听器，由GameSpaceSdk在前后台状态翻转时回调
 */
public interface IAppForegroundListener {
    void onForeground();

    void onBackground();
}
