/*
 * Runs a once-per-second countdown over six timers kept in the TimeToNotify preferences and posts
 * a notification as each one runs out. onCreate schedules the first tick on a Handler. The first
 * tick loads every counter from the preferences, and each tick then decrements them, writes them
 * all back and reschedules itself until every counter is past its firing window. Setting the
 * static StopService flag makes the next tick clear the stored counters and stop the service.
 */
package com.melviren.fuelPushManager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

public class MyService extends Service {

	/**
	 * Read on each tick. Setting it to true from outside makes the next tick stop the countdown,
	 * and onCreate resets it to false.
	 */
	public static boolean StopService = false;
	/**
	 * Stays false until a tick has loaded the counters from preferences, so the first tick after
	 * onCreate always reloads them.
	 */
	public static boolean isServiceActive = false;
	public static String ReminderText;
	public static String EnergyText;
	/**
	 * Package whose icon and launch intent every notification uses.
	 */
	public final String PackageName = "com.gs.copter.strike";
	/**
	 * Holds milliseconds and drops by 1000 per tick. The other five counters drop by 1 per tick,
	 * so they count ticks of about one second.
	 */
	int energyPushTimeLeft;
	int reminderTimeLeft;
	int healthTimeLeft;
	int dailyTimeLeft;
	int weaklyTimeLeft;
	int monthlyTimeLeft;
	private final Handler mHandler = new Handler();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {

		super.onCreate();
		isServiceActive = false;
		StopService = false;
		stopTimer();
		Log.e("", " Service Start");
		// Schedules the first tick one second after creation; each later tick is posted by the
		// tick before it.
		mHandler.postDelayed(mUpdateTime, 1000);

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Asks the system to recreate the service after killing it. Recreation runs onCreate
		// again, which reloads the counters from the values last written on each tick.
		return START_STICKY;
	}

	Runnable mUpdateTime = new Runnable() {

		@Override
		public void run() {

			try {
				updateTime();
			} catch (Exception e) {
				// Any exception in a tick stops the service instead of rescheduling, so the
				// countdown halts until the service is started again.
				stopSelf();
			}
		}
	};

	void updateTime() {

		Log.e("", " timer started ");
		// Stopping sets every stored counter to -1, which the next tick takes past its firing
		// window, so a counter the game does not set again posts no push on the next start.
		if (StopService) {
			// Drops any queued tick before the stored counters are cleared.
			mHandler.removeCallbacks(mUpdateTime);
			Log.e("", " pause service called");
			SharedPreferences settings = getApplicationContext()
					.getSharedPreferences("TimeToNotify", MODE_PRIVATE);
			SharedPreferences.Editor prefEditor = settings.edit();
			prefEditor.putInt("TimeInMilis", -1);
			prefEditor.commit();
			prefEditor.putInt("ReminderCallDuration", -1);
			prefEditor.commit();
			prefEditor.putInt("healthTimer", -1);
			prefEditor.commit();
			prefEditor.putInt("dailyLeaderBoardTimer", -1);
			prefEditor.commit();
			prefEditor.putInt("weaklyLeaderBoardTimer", -1);
			prefEditor.commit();
			prefEditor.putInt("MonthlyLeaderBoardTimer", -1);
			prefEditor.commit();
			isServiceActive = false;
			stopSelf();
		} else {
			if (!isServiceActive) {
				isServiceActive = true;
				SharedPreferences settings = getSharedPreferences(
						"TimeToNotify", MODE_PRIVATE);
				int energyPushTime = settings.getInt("TimeInMilis", -1);
				Log.e("", " energyPushTime = " + energyPushTime);
				int timeReminder = settings.getInt("ReminderCallDuration", -1);
				Log.e("", " timeReminder = " + timeReminder);
				energyPushTimeLeft = energyPushTime;
				reminderTimeLeft = timeReminder;
				healthTimeLeft = settings.getInt("healthTimer", -1);
				dailyTimeLeft = settings.getInt("dailyLeaderBoardTimer", -1);
				weaklyTimeLeft = settings.getInt("weaklyLeaderBoardTimer", -1);
				monthlyTimeLeft = settings
						.getInt("MonthlyLeaderBoardTimer", -1);
			}
			// The counter is decremented before any check. A stored 2500 becomes 1500, then 500,
			// then -500 on the third tick, which falls inside the window below and fires the
			// energy push.
			energyPushTimeLeft = energyPushTimeLeft - 1000;
			Log.e("", "" + energyPushTimeLeft);
			SharedPreferences settings = getApplicationContext()
					.getSharedPreferences("TimeToNotify", MODE_PRIVATE);
			SharedPreferences.Editor prefEditor = settings.edit();
			prefEditor.putInt("TimeInMilis", energyPushTimeLeft);
			prefEditor.commit();
			reminderTimeLeft = reminderTimeLeft - 1;
			Log.e("", "" + reminderTimeLeft);
			prefEditor.putInt("ReminderCallDuration", reminderTimeLeft);
			prefEditor.commit();
			healthTimeLeft = healthTimeLeft - 1;
			Log.e("Health Time Left", "" + healthTimeLeft);
			prefEditor.putInt("healthTimer", healthTimeLeft);
			prefEditor.commit();
			dailyTimeLeft = dailyTimeLeft - 1;
			Log.e("Daily Time Left", "" + dailyTimeLeft);
			prefEditor.putInt("dailyLeaderBoardTimer", dailyTimeLeft);
			prefEditor.commit();
			weaklyTimeLeft = weaklyTimeLeft - 1;
			Log.e("Weekly Time Left", "" + weaklyTimeLeft);
			prefEditor.putInt("weaklyLeaderBoardTimer", weaklyTimeLeft);
			prefEditor.commit();
			monthlyTimeLeft = monthlyTimeLeft - 1;
			Log.e("Monthly Time Left", "" + monthlyTimeLeft);
			prefEditor.putInt("MonthlyLeaderBoardTimer", monthlyTimeLeft);
			prefEditor.commit();
			// each push fires only on the tick its timer drops below zero
			if (energyPushTimeLeft < 0 && energyPushTimeLeft >= -1000) {
				showPush("Energy is Full",
						"Your Energy is now Full!!\n"
								+ "Come back and take on the advancing enemies.",
						1);
			}
			// Every counter here falls by 1 per tick, so -1 is the only value in this window. A
			// missing key reads as -1, which the first tick takes past it, so it posts no push.
			if (reminderTimeLeft < 0 && reminderTimeLeft >= -1) {
				showPush("Come Back!",
						"Enemy is making a move, devise a plan against them",
						2);
			}

			// A stored 3 goes to 2, 1, 0 and then -1, so this push fires on the fourth tick after
			// loading. A stored 0 fires on the first tick.
			if (healthTimeLeft < 0 && healthTimeLeft >= -1) {
				showPush("Your purchase is complete",
						"Your purchase is complete", 3);
			}

			if (dailyTimeLeft < 0 && dailyTimeLeft >= -1) {
				showPush("Your upgrade is complete", "Your upgrade is complete",
						4);
			}

			if (weaklyTimeLeft < 0 && weaklyTimeLeft >= -1) {
				showPush("Weekly competition has ended",
						"Click to Claim Your Rewards", 5);
			}

			if (monthlyTimeLeft < 0 && monthlyTimeLeft >= -1) {
				showPush("Monthly competition has ended",
						"Click to Claim Your Rewards", 6);
			}

			// The service stops only once every counter is past its window; otherwise the next
			// tick is queued. Counters have no lower bound and keep falling while any one is still
			// pending.
			if (monthlyTimeLeft < -1 && weaklyTimeLeft < -1
					&& dailyTimeLeft < -1 && healthTimeLeft < -1
					&& reminderTimeLeft < -1 && energyPushTimeLeft < -1000) {
				Log.e("", " Stopping Service ");
				stopSelf();
			} else {

				mHandler.postDelayed(mUpdateTime, 1000);
			}
		}

	}

	/**
	 * Builds and posts one notification that opens the launch activity of the package named by
	 * PackageName. ID is used both as the PendingIntent request code and as the notification ID.
	 */
	void showPush(CharSequence title, CharSequence disc, int ID) {

		Log.e("showPush", title.toString());
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Resources res = getResources();

		int icon;
		try {
			icon = getPackageManager().getApplicationInfo(PackageName, 0).icon;
		} catch (PackageManager.NameNotFoundException e) {
			// Used when that package's application info cannot be found: it looks up a drawable
			// named app_icon under the package name.
			icon = res.getIdentifier("app_icon", "drawable", PackageName);
			e.printStackTrace();
		}
		Notification notification = new Notification(icon, title,
				System.currentTimeMillis());
		Intent intent = getPackageManager().getLaunchIntentForPackage(
				PackageName);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, ID,
				intent, Intent.FLAG_ACTIVITY_NEW_TASK);
		notification.setLatestEventInfo(MyService.this, title, disc,
				pendingIntent);

		// Auto-cancel removes the notification once it is tapped. Sound and vibration use the
		// device defaults.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.defaults |= Notification.DEFAULT_SOUND;
		notification.defaults |= Notification.DEFAULT_VIBRATE;

		if (mNotificationManager != null) {
			// A fixed ID per kind of push means a new push replaces an earlier one of the same
			// kind that is still shown.
			mNotificationManager.notify(ID, notification);
		}

	}

	public void stopTimer() {
		try {
			// Removes a queued tick if there is one. Any exception is swallowed.
			mHandler.removeCallbacks(mUpdateTime);
		} catch (Exception e) {
		}
	}
}
