/*
 * Client side of a Messenger link to a separate ad-service app. init stores the Application
 * context and counts started activities to raise foreground and background events for registered
 * listeners. It also looks up this process's pid, name and task id, then waits for the service: it
 * registers for the connectable broadcast, starts the ad app's launcher activity, and binds once
 * the broadcast arrives. On connection the client registers itself with a reply Messenger. Ad
 * requests are queued as Messages and sent when bound or when the service asks for a flush, and
 * service replies reach the single current AdInteractionListener.
 */
package com.selvavia.ad;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * SDK入口类，通过静态方法或单例对象使用SDK功能
 */
public class GameSpaceSdk {

    private AdLauncher launcher;

    // 已启动的Activity数量，常用于标识是否后台或前台（0表示后台）
    private int startedActivityCount = 0;
    /**
     * Changed only inside updateForegroundState, so listeners hear each switch once.
     */
    private boolean foreground = false;

    /**
     * Only one listener is kept. Each require call replaces it, so replies about an earlier
     * request reach the latest listener.
     */
    private AdInteractionListener listener;
    private Context context;
    private ActivityManager activityManager;
    /**
     * Null until the first onServiceConnected. It is not cleared on disconnect.
     */
    private Messenger serviceMessenger;
    private boolean serviceBound;
    private int pid;                                            // 当前app的pid
    private String processName;                                 // 当前app的process name
    private int taskId;                                         // 当前app的taskId
    private Queue<Message> pendingMessages;
    private CopyOnWriteArrayList<IAppForegroundListener> foregroundListeners;

    final Handler replyHandler;//用于接收服务端消息的handler
    final Messenger replyMessenger;//作为replyTo交给服务端，服务端通过它回复消息


    private static class InstanceHolder {
        public static final GameSpaceSdk instance = new GameSpaceSdk();
    }

    private GameSpaceSdk() {
        launcher = new AdLauncher();
        // Fair queue holding at most 10 messages. offer in enqueueMessage returns false and drops
        // the request when the queue is full, for example an eleventh request made before the
        // service is bound.
        pendingMessages = new ArrayBlockingQueue<>(10, true);
        // Bound to the main looper, so every AdInteractionListener callback runs on the main
        // thread.
        replyHandler = new ReplyHandler(Looper.getMainLooper());
        replyMessenger = new Messenger(replyHandler);
        foregroundListeners = new CopyOnWriteArrayList<>();
    }

    private void bindAdService() {
        Intent adServiceIntent = new Intent();
        adServiceIntent.setPackage(AdConstants.GAMESPACE_PACKAGE);
        adServiceIntent.setAction(AdConstants.AD_SERVICE);
        adServiceIntent.setComponent(new ComponentName(AdConstants.GAMESPACE_PACKAGE,
                AdConstants.AD_SERVICE));
        // BIND_AUTO_CREATE creates the service if needed. serviceBound turns true only in
        // onServiceConnected, not here.
        context.bindService(adServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private void flushPendingMessages() {
        // poll can still return null if another thread emptied the queue after isEmpty, which is
        // why the null check follows.
        while (!pendingMessages.isEmpty()) {
            Message message = pendingMessages.poll();
            if (null == message)
                continue;
            try {
                AdLog.logError("AD_SDK", "客户端发送请求,adProtocal=" +
                        message.getData().getString(AdConstants.KEY_AD_PROTOCAL));
                // On RemoteException this message is lost, because it was already taken off the
                // queue, and the loop moves on to the next one.
                serviceMessenger.send(message);

            } catch (RemoteException ignore) {
            }
        }
    }

    // 等待广告服务可连接的广播，并启动广告服务
    private void awaitService() {
        // Each call made while unbound registers its own receiver and starts the launcher activity
        // again.
        if (!serviceBound) {
            IntentFilter intentFilter = new IntentFilter(AdConstants.ACTION_CONNECTABLE);
            BroadcastReceiver serviceReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    bindAdService();
                    // Unregisters through the SDK's stored context, the same one the receiver was
                    // registered with.
                    GameSpaceSdk.getInstance().context.unregisterReceiver(this);//开始绑定服务后取消广播注册
                }
            };
            // Registered before the activity is started, so the broadcast cannot arrive before the
            // receiver is listening.
            context.registerReceiver(serviceReceiver, intentFilter);
            launcher.startLauncherActivity();
        }
    }

    // 与广告服务的连接，连接成功后注册当前客户端
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Marked bound before registering, so requests enqueued from now on are sent at once.
            serviceBound = true;
            serviceMessenger = new Messenger(binder);
            // The registration carries replyMessenger, which is how flush requests and ad events
            // come back to ReplyHandler.
            registerClient();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // From now on, enqueueMessage queues requests and calls awaitService again, which
            // relaunches the activity and waits for a new broadcast.
            serviceBound = false;
            AdLog.logError("AD_SDK", "空间被杀了");
        }
    };

    class ReplyHandler extends Handler {
        public ReplyHandler(Looper looper) {
            super(looper);
        }
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // 处理当前App的请求队列信息
                case AdConstants.MSG_FLUSH_QUEUE:
                    // Sends everything queued before or during binding.
                    flushPendingMessages();
                    break;

                case AdConstants.MSG_AD_CANCEL:
                    if (null != listener) {
                        listener.onAdCancel();
                    }
                    break;
                case AdConstants.MSG_VIDEO_ERROR:
                    if (null != listener) {
                        listener.onVideoError();
                    }
                    break;
                case AdConstants.MSG_AD_SHOW:
                    if (null != listener) {
                        listener.onAdShow();
                    }
                    break;
                case AdConstants.MSG_AD_CLOSE:
                    if (null != listener) {
                        listener.onAdClose();
                    }
                    break;
                case AdConstants.MSG_VIDEO_SKIPPED:
                    if (null != listener) {
                        listener.onVideoSkipped();
                    }
                    break;
                case AdConstants.MSG_VIDEO_COMPLETE:
                    if (null != listener) {
                        listener.onVideoComplete();
                    }
                    break;
                // Passes on the protocol string from the reply Bundle. It is null if the key is
                // missing.
                case AdConstants.MSG_REWARD_ARRIVED:
                    if (null != listener) {
                        String adProtocal = msg.getData().getString(AdConstants.KEY_AD_PROTOCAL);
                        listener.onRewardArrived(adProtocal);
                    }
                    break;
                default:
                    // Unknown codes go to Handler's default handling, which does nothing.
                    super.handleMessage(msg);
            }
        }
    }

    private int getPid() {
        return pid;
    }

    private String getProcessName() {
        return processName;
    }

    private int getTaskId() {
        return taskId;
    }


    // 注册当前客户端 pid/processName 到Service进程，便于Service与当前客户端通信
    private void registerClient() {
        try {
            // arg1 carries the pid. The Bundle carries the process name under the package-name key
            // and a fixed SDK version string.
            Message msg = Message.obtain(null, AdConstants.MSG_REGISTER, getPid(), 0);
            msg.replyTo = replyMessenger;
            final Bundle bundle = new Bundle();
            bundle.putString(AdConstants.KEY_CLIENT_PKG_NAME, getProcessName());
            bundle.putString(AdConstants.KEY_CLIENT_AD_SDK_VERSION, "1.1.0");
            msg.setData(bundle);

            serviceMessenger.send(msg);
        } catch (RemoteException e) {
            AdLog.logError("AD_SDK", "客户端注册失败");
        }
    }

    public static GameSpaceSdk getInstance() {
        return InstanceHolder.instance;
    }

    // 监听App前后台切换，并回调给相关注册者
    private void updateForegroundState() {
        // Called from onActivityResumed and onActivityStopped. The count rises in
        // onActivityStarted, so the first start plus resume flips the state to foreground, and the
        // stop that brings the count to 0 flips it to background.
        if (startedActivityCount > 0) {
            if (!foreground) {
                foreground = true;
                // Iteration runs over a snapshot, so a listener added or removed by a callback
                // does not disturb the loop.
                for (IAppForegroundListener listener : foregroundListeners) {
                    listener.onForeground();
                }
            }
        } else {
            if (foreground) {
                foreground = false;
                for (IAppForegroundListener listener : foregroundListeners) {
                    listener.onBackground();
                }
            }
        }
    }


    // ====================下面是暴露给外部调用的方法


    /**
     * 初始化空间广告SDK。由App调用
     * 1、注册生命周期回调方法监听App的前后台切换
     * 2、获取当前App的pid/processName/taskId，便于Service进程调用
     * 3、启动Service或连接Service
     *
     * @param context Application上下文
     */
    public static void init(Context context) {
        // initContext keeps the first context stored, so this context is ignored if an earlier
        // getContext call already found the Application.
        AppContextHolder.initContext(context);
        GameSpaceSdk.getInstance().initialize();
    }

    private void initialize() {
        this.context = AppContextHolder.getContext();
        // The held context must be an Application; an Activity passed to init makes this cast
        // throw ClassCastException.
        Application app = (Application) this.context;
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {

            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                updateForegroundState();
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                // The count rises on start, while the foreground check waits for resume, which
                // comes after the count is raised.
                startedActivityCount++;
            }

            @Override
            public void onActivityStopped(Activity activity) {
                startedActivityCount--;
                updateForegroundState();
            }
        });
        this.pid = android.os.Process.myPid();
        activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // The entry with this pid gives the process name. If none matches, processName stays null
        // and the task search below sets nothing.
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo info : appProcesses) {
            if (info.pid == this.pid) {
                this.processName = info.processName;
                break;
            }
        }
        try {
            // Looks at up to 100 tasks. The last one whose base activity package equals the
            // process name sets taskId; otherwise taskId stays 0. Any exception here is ignored.
            List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(100);
            for (ActivityManager.RunningTaskInfo info : tasks) {
                if (null != processName && processName.equals(info.baseActivity.getPackageName())) {
                    this.taskId = info.id;
                }
            }
        } catch (Exception ignore) {
        }
        // Waiting starts right after setup, so the ad app's launcher activity is started during
        // init.
        awaitService();
    }

    /**
     * 向广告服务请求激励视频广告。
     *
     * @param protocol 广告协议，随请求一起发送给广告服务
     * @param listener 广告播放状态监听器
     */
    @SuppressWarnings("unused")
    public static void require(String protocol, AdInteractionListener listener) {
        // Replaces the listener before queuing, so events for any earlier pending request also go
        // to this listener.
        GameSpaceSdk.getInstance().setListener(listener);
        GameSpaceSdk.getInstance().enqueueMessage(
                new AdRequestBuilder()
                        .setProtocol(protocol)
                        .setVideoType(AdConstants.TYPE_REWARD));
    }

    /**
     * 同{@link GameSpaceSdk#require(String, AdInteractionListener)}，并要求显示弹窗
     *
     * @param protocol 广告协议，随请求一起发送给广告服务
     * @param dialogTitle 弹窗的标题
     * @param dialogReasonConfirm 弹窗的提示语
     * @param listener  广告播放状态监听器
     */
    @SuppressWarnings("unused")
    public static void requireDialog(String protocol,
                                     String dialogTitle,
                                     String dialogReasonConfirm,
                                     AdInteractionListener listener) {
        GameSpaceSdk.getInstance().setListener(listener);
        GameSpaceSdk.getInstance().enqueueMessage(
                new AdRequestBuilder()
                        .setProtocol(protocol)
                        .setVideoType(AdConstants.TYPE_REWARD)
                        .setShowDialog(true)
                        .setDialogTitle(dialogTitle)
                        .setDialogReasonConfirm(dialogReasonConfirm)
        );
    }

    /**
     * 向空间服务进程发送广告请求消息
     *
     * @param builder 广告消息
     */
    public void enqueueMessage(AdRequestBuilder builder) {
        // Relies on fields set in initialize. Before init, context is null and this line throws
        // NullPointerException.
        Message msg = builder.setPid(getPid()).setPkg(getProcessName()).setTaskId(getTaskId())
                .setOrientation(context.getResources().getConfiguration().orientation).build();
        pendingMessages.offer(msg);
        // When bound, the new message and anything left in the queue are sent now. Otherwise they
        // wait for a MSG_FLUSH_QUEUE reply.
        if (serviceBound) {
            flushPendingMessages();
        } else {
            awaitService();
        }
    }

    /**
     * 当前App是否处于前台
     */
    @SuppressWarnings({"unused"})
    public boolean isAppForeground() {
        // Reflects the last run of updateForegroundState, so it is false until the first activity
        // resumes.
        return foreground;
    }

    // 注销App前后台监听器
    @SuppressWarnings({"WeakerAccess", "unused"})
    public void removeForegroundListener(IAppForegroundListener listener) {
        if (null != listener) {
            foregroundListeners.remove(listener);
        }
    }

    public void setListener(AdInteractionListener l) {
        this.listener = l;
    }

    @SuppressWarnings({"unused"})
    public void setOnForegroundListener(IAppForegroundListener listener) {
        // The contains check keeps each listener in the list once, so each switch is delivered to
        // it only once.
        if (null != listener && !foregroundListeners.contains(listener)) {
            foregroundListeners.add(listener);
        }
    }

    /**
     * 设置是否开启Log输出，建议在调用{@link GameSpaceSdk#init(Context)}前设置
     * @param enable 是否输出log
     */
    @SuppressWarnings({"unused"})
    public static void debug(boolean enable) {
        // Sets the shared AdLog switch for every logger call in the process.
        AdLog.setEnabled(enable);
    }

}
