/*
 * Callbacks reporting each stage of an ad, from showing through reward, skip, error or close.
 */
package com.selvavia.ad;

/**
 * 广告播放状态监听器，GameSpaceSdk在主线程回调服务端的回复
 */
public interface AdInteractionListener {
    void onAdCancel();

    void onVideoError();

    void onAdShow();

    void onAdClose();

    void onVideoSkipped();

    void onVideoComplete();

    void onRewardArrived(String adProtocal);
}
