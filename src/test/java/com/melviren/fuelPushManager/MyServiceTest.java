/*
 * Robolectric tests for MyService, a started service that counts down six stored timers and posts
 * a notification as each runs out. Each test seeds the "TimeToNotify" preferences, starts the
 * service, then advances the paused main looper a second at a time. After each tick it checks the
 * stored values, the posted notifications and whether the service stopped itself. The ticks run
 * one per second: the first timer drops by 1000 and the others by 1.
 */
package com.melviren.fuelPushManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyServiceTest {

	static final String GAME = "com.gs.copter.strike";
	/**
	 * KEYS[0] is the energy timer, counted in milliseconds, and its notification id is 1; the
	 * other five count in seconds.
	 */
	static final String[] KEYS = { "TimeInMilis", "ReminderCallDuration", "healthTimer",
			"dailyLeaderBoardTimer", "weaklyLeaderBoardTimer", "MonthlyLeaderBoardTimer" };
	final Context context = RuntimeEnvironment.getApplication();
	final SharedPreferences prefs = context.getSharedPreferences("TimeToNotify", Context.MODE_PRIVATE);
	final NotificationManager notifications = (NotificationManager) context
			.getSystemService(Context.NOTIFICATION_SERVICE);

	/** Stores the energy timer in milliseconds and the other five in seconds. */
	void store(int energyMillis, int seconds) {
		SharedPreferences.Editor editor = prefs.edit().putInt(KEYS[0], energyMillis);
		for (int i = 1; i < KEYS.length; i++) {
			editor.putInt(KEYS[i], seconds);
		}
		// commit writes synchronously, so the values are in place before start() creates the
		// service.
		editor.commit();
	}

	MyService start() {
		// create() runs onCreate and startCommand(0, 1) runs onStartCommand with flags 0 and start
		// id 1.
		return Robolectric.buildService(MyService.class).create().startCommand(0, 1).get();
	}

	void tick(int seconds) {
		// Robolectric's main looper is paused, so nothing posted to it runs until this advances
		// its clock.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	void assertStored(int energyMillis, int seconds) {
		// The 12345 default makes a missing key fail the assertion instead of matching.
		assertEquals(energyMillis, prefs.getInt(KEYS[0], 12345));
		for (int i = 1; i < KEYS.length; i++) {
			assertEquals(KEYS[i], seconds, prefs.getInt(KEYS[i], 12345));
		}
	}

	Notification posted(int id) {
		return shadowOf(notifications).getNotification(id);
	}

	@Test
	public void manifestRegistersTheStickyUnboundService() {
		assertNotNull(context.getPackageManager()
				.resolveService(new Intent(context, MyService.class), 0));
		MyService service = start();
		assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 1));
		assertNull(service.onBind(null));
		tick(1);
		// With no stored timers the energy value reads as -1, and one 1000 ms tick leaves -1001.
		assertEquals(-1001, prefs.getInt(KEYS[0], 0));
	}

	@Test
	public void eachTickCountsDownAndStoresAllSixTimers() {
		store(10000, 10);
		start();
		tick(3);
		// Three ticks take 10000 to 7000 and 10 to 7, and no timer has run out yet.
		assertStored(7000, 7);
		assertEquals(0, shadowOf(notifications).size());
	}

	@Test
	public void eachRunOutTimerPostsItsOwnPushOpeningTheGame() {
		PackageInfo game = new PackageInfo();
		game.packageName = GAME;
		game.applicationInfo = new ApplicationInfo();
		game.applicationInfo.packageName = GAME;
		game.applicationInfo.icon = 0x7f020001;
		// The package, its launcher activity and the MAIN/LAUNCHER filter let the service resolve
		// the intent that each notification opens.
		shadowOf(context.getPackageManager()).installPackage(game);
		ComponentName launcher = new ComponentName(GAME, GAME + ".Main");
		shadowOf(context.getPackageManager()).addActivityIfNotPresent(launcher);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(context.getPackageManager()).addIntentFilterForActivity(launcher, filter);

		store(0, 0); // every timer runs out on the first tick
		start();
		tick(1);
		String[][] texts = { { "Energy is Full",
				"Your Energy is now Full!!\nCome back and take on the advancing enemies." },
				{ "Come Back!", "Enemy is making a move, devise a plan against them" },
				{ "Your purchase is complete", "Your purchase is complete" },
				{ "Your upgrade is complete", "Your upgrade is complete" },
				{ "Weekly competition has ended", "Click to Claim Your Rewards" },
				{ "Monthly competition has ended", "Click to Claim Your Rewards" } };
		// After one tick every timer goes from 0 to -1000 or -1, so all six ids from 1 to 6 are
		// posted at once.
		assertEquals(6, shadowOf(notifications).size());
		for (int id = 1; id <= 6; id++) {
			Notification push = posted(id);
			assertEquals(texts[id - 1][0], push.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
			assertEquals(texts[id - 1][1], push.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
			assertEquals(0x7f020001, push.icon);
			// Each notification must open the launcher activity registered above.
			assertEquals(launcher, shadowOf(push.contentIntent).getSavedIntent().getComponent());
			assertTrue(shadowOf(push.contentIntent).isActivityIntent());
			assertEquals(Notification.FLAG_AUTO_CANCEL, push.flags & Notification.FLAG_AUTO_CANCEL);
			assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, push.defaults);
		}
	}

	@Test
	public void stopsItselfOnceEveryTimerIsPastItsWindow() {
		store(0, 0); // the game is not installed
		MyService service = start();
		tick(1);
		assertEquals(6, shadowOf(notifications).size());
		// One tick in, the timers sit at -1000 and -1, so the service keeps running.
		assertFalse(shadowOf(service).isStoppedBySelf());
		tick(1);
		assertTrue(shadowOf(service).isStoppedBySelf());
		tick(5);
		// Stopping also ends the ticks: five more seconds leave the values from the second tick,
		// -2000 and -2.
		assertStored(-2000, -2);

		notifications.cancelAll();
		prefs.edit().clear().commit(); // a missing timer is already past its window
		service = start();
		tick(1);
		assertEquals(0, shadowOf(notifications).size());
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void eachPushFiresOnItsOwnTickOnlyAndTheServiceWaitsForTheLast() {
		store(3000, 1); // the energy timer counts in milliseconds
		MyService service = start();
		tick(2);
		// After two ticks the five second timers have gone from 1 through 0 to -1 and posted, but
		// energy is still at 1000.
		assertNull(posted(1));
		assertEquals(5, shadowOf(notifications).size());
		notifications.cancelAll();
		tick(1);
		// The third tick takes energy to 0, which posts nothing.
		assertEquals(0, shadowOf(notifications).size());
		tick(1);
		// Energy posts on the tick it goes from 0 to -1000.
		assertEquals(1, shadowOf(notifications).size());
		assertNotNull(posted(1));
		assertFalse(shadowOf(service).isStoppedBySelf());
		notifications.cancelAll();
		tick(1);
		assertEquals(0, shadowOf(notifications).size());
		// The next tick takes energy to -2000, past its window, so the service stops.
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void aNewInstanceReloadsTheStoredTimersOnceAndCountsOn() {
		start();
		// With no stored timers, two ticks are enough for this instance to stop.
		tick(2); // the first instance runs out and stops itself
		store(5000, 5);
		start();
		tick(1);
		// The new instance reads 5000 and 5 at start and then counts them down.
		assertStored(4000, 4);
		store(100000, 100); // read only once, so this is overwritten by the count in memory
		tick(1);
		assertStored(3000, 3);
	}

	@Test
	public void stopRequestClearsTheTimersAndStops() {
		store(10000, 10);
		MyService service = start();
		tick(1);
		// The service checks this static flag on its next tick.
		MyService.StopService = true;
		tick(1);
		// The stop request writes -1 to every timer rather than counting down.
		assertStored(-1, -1);
		assertFalse(MyService.isServiceActive);
		assertTrue(shadowOf(service).isStoppedBySelf());
		tick(3);
		assertStored(-1, -1);

		MyService.StopService = false;
		// At -1 every timer is already past its window, so this instance posts nothing.
		start(); // the cleared timers post nothing on the next start
		tick(1);
		assertEquals(0, shadowOf(notifications).size());
	}

	@Test
	public void stopTimerCancelsThePendingTick() {
		store(10000, 10);
		// Calling stopTimer straight after start cancels the first tick, so the stored values
		// never change.
		start().stopTimer();
		tick(3);
		assertStored(10000, 10);
	}

	@Test
	public void aValueOfTheWrongTypeStopsTheServiceWithoutAPush() {
		store(10000, 10);
		// A String now sits under a key that the other timers hold as an int.
		prefs.edit().putString("healthTimer", "soon").commit();
		MyService service = start();
		tick(1);
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertEquals(0, shadowOf(notifications).size());
		tick(2);
		// The energy timer still holds 10000, so no tick wrote the timers before the service
		// stopped.
		assertEquals(10000, prefs.getInt(KEYS[0], 0));
	}
}
