/*
 * Shared constants for the Messenger link to a separate ad-service app: integer codes carried in
 * Message.what, Bundle keys for registration and request data, ad type strings, and the package,
 * component and broadcast names used to start and bind that app. GameSpaceSdk sends codes 1 and 2
 * and dispatches replies on codes 3 through 10. AdRequestBuilder fills the common message keys.
 */
package com.selvavia.ad;

/**
 * sdk配置常量
 */
public class AdConstants {

    // 客户端消息常量
    public static final int MSG_REGISTER = 1;//进程注册
    public static final int MSG_REQUEST_AD = 2;//请求广告
    public static final int MSG_AD_CANCEL = 3; //广告取消
    public static final int MSG_FLUSH_QUEUE = 4;//服务端通知客户端刷新请求队列
    public static final int MSG_VIDEO_ERROR = 5;// 播放错误
    public static final int MSG_AD_SHOW = 6;// 准备展示视频广告
    public static final int MSG_AD_CLOSE = 7;// 关闭视频广告
    public static final int MSG_VIDEO_SKIPPED = 8;// 跳过视频广告
    public static final int MSG_VIDEO_COMPLETE = 9; // 完成视频广告
    public static final int MSG_REWARD_ARRIVED = 10;//广告奖励到帐

    //客户端请求key
    public static final String KEY_CLIENT_PKG_NAME = "client_pkg_name";
    public static final String KEY_CLIENT_AD_SDK_VERSION = "client_ad_sdk_version";

    //消息通用key
    public static final String KEY_AD_PROTOCAL = "ad_protocal";
    public static final String KEY_VIDEO_TYPE = "clientVideoType";
    public static final String KEY_CLIENT_PID = "clientPid";
    public static final String KEY_CLIENT_PKG = "clientPkg";
    public static final String KEY_CLIENT_ORIENT = "clientOrient";
    public static final String KEY_CLIENT_TASK_ID = "clientTaskId";
    /**
     * Written into a request Bundle only when the builder's showDialog flag is set, together with
     * the title and confirm-text keys.
     */
    public static final String KEY_SHOW_DIALOG = "show_dialog";
    public static final String KEY_DIALOG_TITLE = "dialog_title";
    public static final String KEY_DIALOG_REASON_CONFIRM = "dialog_reason_confirm";

    //广告类型
    public static final String TYPE_REWARD = "reward"; //激励视频
    public static final String TYPE_INTER = "inter"; //插屏广告

    //服务（Activity，Intent-Service）名字常量
    public static final String ACTIVITY_AD = "com.selvavia.gamespace.activity.AdActivity";
    /**
     * Component that AdLauncher starts in a new task before the SDK waits for the connectable
     * broadcast.
     */
    public static final String LAUNCHER_AD_ACTIVITY = "com.selvavia.gamespace.ad.activity.LauncherAdServiceActivity";
    /**
     * Used by bindAdService both as the intent action and as the component class name.
     */
    public static final String AD_SERVICE = "com.selvavia.gamespace.ad.service.AdService";
    public static final String GAMESPACE_PACKAGE = "com.selvavia.gamespace";

    //服务端广播常量
    public static final String ACTION_CONNECTABLE = "com.selvavia.gamespace.service.connectable";
    public static final String PERMISSION_HANDSHAKE = "com.selvavia.gamespace.permission.HANDSHAKE";
}
