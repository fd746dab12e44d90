/*
 * Collects the fields of one ad request through chained setters and packs them into the Bundle of
 * a Message whose what is MSG_REQUEST_AD. require and requireDialog set the protocol, video type
 * and dialog fields. enqueueMessage then adds pid, package, task id and orientation before calling
 * build. Unset strings go into the Bundle as null and unset ints as 0.
 */
package com.selvavia.ad;

import android.os.Bundle;
import android.os.Message;

/**
 * Message生成器，用于生成SDK统一使用的Message（请求在队列中）
 */
@SuppressWarnings("unused")
public class AdRequestBuilder {
    private String protocol;
    private String videoType;
    private int pid;
    private String pkg;
    private int taskId;
    private int orientation;
    private boolean showDialog;
    private String dialogTitle;
    private String dialogReasonConfirm;

    public AdRequestBuilder() {
    }

    /**
     * Each call obtains a fresh Message from the pool with a new Bundle, so the same builder can
     * be built more than once.
     */
    public Message build() {
        Bundle data = new Bundle();
        data.putString(AdConstants.KEY_AD_PROTOCAL, this.protocol);
        data.putString(AdConstants.KEY_VIDEO_TYPE, this.videoType);
        data.putInt(AdConstants.KEY_CLIENT_PID, this.pid);
        data.putString(AdConstants.KEY_CLIENT_PKG, this.pkg);
        data.putInt(AdConstants.KEY_CLIENT_TASK_ID, this.taskId);
        data.putInt(AdConstants.KEY_CLIENT_ORIENT, this.orientation);
        // Without showDialog the three dialog keys are left out entirely, so a title or confirm
        // text set on the builder is not sent.
        if (showDialog) {
            data.putBoolean(AdConstants.KEY_SHOW_DIALOG, true);
            data.putString(AdConstants.KEY_DIALOG_TITLE, this.dialogTitle);
            data.putString(AdConstants.KEY_DIALOG_REASON_CONFIRM, this.dialogReasonConfirm);
        }
        // The target is null because GameSpaceSdk delivers the message with Messenger.send rather
        // than through a Handler.
        Message message = Message.obtain(null, AdConstants.MSG_REQUEST_AD);
        message.setData(data);
        return message;
    }

    public AdRequestBuilder setOrientation(int orientation) {
        this.orientation = orientation;
        return this;
    }

    public AdRequestBuilder setProtocol(String protocol) {
        this.protocol = protocol;
        return this;
    }

    public AdRequestBuilder setShowDialog(boolean showDialog) {
        this.showDialog = showDialog;
        return this;
    }

    public AdRequestBuilder setPid(int pid) {
        this.pid = pid;
        return this;
    }

    public AdRequestBuilder setPkg(String pkg) {
        this.pkg = pkg;
        return this;
    }

    public AdRequestBuilder setTaskId(int taskId) {
        this.taskId = taskId;
        return this;
    }

    public AdRequestBuilder setDialogReasonConfirm(String dialogReasonConfirm) {
        this.dialogReasonConfirm = dialogReasonConfirm;
        return this;
    }

    public AdRequestBuilder setDialogTitle(String dialogTitle) {
        this.dialogTitle = dialogTitle;
        return this;
    }

    public AdRequestBuilder setVideoType(String videoType) {
        this.videoType = videoType;
        return this;
    }

}
