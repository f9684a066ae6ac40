/*
 * Posts a reminder notification saying the app has not been used for
 * Settings.NOTIFICATION_TIME_IN_DAYS days, then cancels the alarm that targets this receiver.
 * Tapping the notification opens MainActivity in a new task, and auto-cancel removes it after the
 * tap.
 */
package com.obnonia.freemp3downloads.timer_notify;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import com.evlelix.co.R;
import com.obnonia.freemp3downloads.activity.MainActivity;
import com.obnonia.freemp3downloads.settings.Settings;

public class TimeNotification extends BroadcastReceiver{
	@Override
	public void onReceive(Context context, Intent intent) {
		

		String title = context.getString(R.string.notification_you_not_use_app_over);
		// The day count is joined straight onto the localized suffix with no separator, so any
		// spacing between them has to come from the suffix resource.
		String text =  " " + Settings.NOTIFICATION_TIME_IN_DAYS + context.getString(R.string.notification_days);
		
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
        
        mBuilder.setSmallIcon(R.drawable.ic_icon_white);
		mBuilder.setContentTitle(title);
		mBuilder.setContentText(text);
		
		mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_player_play));
		mBuilder.setAutoCancel(true);
		
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent mainIntent = new Intent(context, MainActivity.class);
		mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Request code 0 and flags 0 mean a later delivery gets back an existing matching
		// PendingIntent rather than a new one.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, mainIntent, 0);					
		mBuilder.setContentIntent(contentIntent);
		
		nm.notify(1765354, mBuilder.build());
		

		// the reminder fires once, so drop the pending alarm
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		Intent intentCancel = new Intent(context, TimeNotification.class);
		// cancel only matches a PendingIntent with an equal intent, so this rebuilds one for this
		// receiver with request code 0.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intentCancel, 0);
		am.cancel(pendingIntent);		
		
	}


}
