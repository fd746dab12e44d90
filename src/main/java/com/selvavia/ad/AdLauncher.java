/*
 * Starts the ad app's launcher activity and passes this process's pid as an extra.
 * FLAG_ACTIVITY_NEW_TASK is needed because the start goes through the held application context,
 * not through an Activity.
 */
package com.selvavia.ad;

import android.content.ComponentName;
import android.content.Intent;

public class AdLauncher {
    public void startLauncherActivity() {
        Intent i = new Intent();
        i.setComponent(new ComponentName(AdConstants.GAMESPACE_PACKAGE,
                AdConstants.LAUNCHER_AD_ACTIVITY));
        i.setPackage(AdConstants.GAMESPACE_PACKAGE);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra(AdConstants.KEY_CLIENT_PID, android.os.Process.myPid());
        AppContextHolder.getContext().startActivity(i);
    }
}
