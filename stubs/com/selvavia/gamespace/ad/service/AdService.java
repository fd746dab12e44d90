// Stand-in for the AdService of the separate ad app (package com.selvavia.gamespace), which is not
// rebuilt here. It is no ad service: it answers GameSpaceSdk's messages as that app's replies
// arrive, so that the SDK's client side runs. Its binder is a Messenger.
package com.selvavia.gamespace.ad.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.SparseArray;

import com.selvavia.ad.AdConstants;

public class AdService extends Service {
    // Registered clients by pid: MSG_REGISTER carries it in arg1, a request under KEY_CLIENT_PID.
    private final SparseArray<Messenger> clients = new SparseArray<>();

    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == AdConstants.MSG_REGISTER) {
                clients.put(msg.arg1, msg.replyTo);
                reply(msg.replyTo, AdConstants.MSG_FLUSH_QUEUE, null);
            } else if (msg.what == AdConstants.MSG_REQUEST_AD) {
                Bundle data = msg.getData();
                Messenger client = clients.get(data.getInt(AdConstants.KEY_CLIENT_PID));
                reply(client, AdConstants.MSG_AD_SHOW, null);
                if (AdConstants.TYPE_REWARD.equals(data.getString(AdConstants.KEY_VIDEO_TYPE))) {
                    reply(client, AdConstants.MSG_VIDEO_COMPLETE, null);
                    reply(client, AdConstants.MSG_REWARD_ARRIVED, data.getString(AdConstants.KEY_AD_PROTOCAL));
                }
                reply(client, AdConstants.MSG_AD_CLOSE, null);
            }
        }
    });

    private static void reply(Messenger client, int what, String protocol) {
        if (client == null) {
            return;
        }
        Message reply = Message.obtain(null, what);
        if (protocol != null) {
            reply.getData().putString(AdConstants.KEY_AD_PROTOCAL, protocol);
        }
        try {
            client.send(reply);
        } catch (RemoteException ignore) {
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }
}
