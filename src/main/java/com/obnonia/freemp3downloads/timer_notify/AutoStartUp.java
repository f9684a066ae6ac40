/*
 * Responds to any broadcast it receives by calling Settings.restartNotify with false; the intent's
 * action is never checked.
 */
package com.obnonia.freemp3downloads.timer_notify;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obnonia.freemp3downloads.settings.Settings;

public class AutoStartUp extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent) {
        Settings.restartNotify(context, false);
    }
}
