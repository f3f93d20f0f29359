/*
 * Robolectric tests check the home-screen widget: the ids and playback text it keeps in shared
 * preferences, the services its seven views start, and how its text and play/pause icon follow the
 * player's position. setUp calls TestSupport.reset, and a test that calls reset again part-way
 * stands for a new process in which only preferences survive. Widgets are created and read through
 * the shadow AppWidgetManager, services run through Robolectric's service controller, and the
 * position is checked through DelayedTaskScheduler's static sura and aya. Timed behaviour is
 * driven by idling the main looper for exact durations.
 */
package com.gallenex.quran.ergonomic.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

// The widget: its saved ids, its buttons' services, and how it follows the player.
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

	private static final Class<QuranPlayerAlafasyAppWidgetProvider> PROVIDER = QuranPlayerAlafasyAppWidgetProvider.class;
	private static final String PREFIX = "com.gallenex.quran.ergonomic.player";
	private static final String APP_NAME = "Quran Multi Player";
	/**
	 * Once saved text exists, the widget shows the app name, a newline and that text; before that
	 * it shows APP_NAME alone.
	 */
	private static final String TITLE = APP_NAME + "\n";
	private Context ctx;
	private ShadowAppWidgetManager widgets;
	private ShadowApplication app;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		ctx = TestSupport.context();
		// Each test creates, reads and clicks widgets through this shadow of the manager.
		widgets = shadowOf(AppWidgetManager.getInstance(ctx));
		app = shadowOf(RuntimeEnvironment.getApplication());
	}

	private int newWidget() {
		// Creating the widget runs the provider, which first saves the id and sets the app name as
		// its text.
		return widgets.createWidget(PROVIDER, R.layout.appwidget_homescreen_layout);
	}

	private String text(int id) {
		return ((TextView) widgets.getViewFor(id).findViewById(R.id.playback_info_textview)).getText().toString();
	}

	// the drawable the widget's play/pause button was last given
	private int art(int id) throws Exception {
		// The drawable id is read from ImageView's private mResource field, which holds the
		// resource last set on the button.
		Field f = ImageView.class.getDeclaredField("mResource");
		f.setAccessible(true);
		return f.getInt(widgets.getViewFor(id).findViewById(R.id.play_or_pause_button_homescreen_widget));
	}

	private String savedText() {
		return ctx.getSharedPreferences(PREFIX + "playbacktext_sharedpref", 0).getString(PREFIX + "playbacktext_key", null);
	}

	private void saveText(String text) {
		QuranPlayerAlafasyAppWidgetProvider.savePlaybackText(ctx, text);
	}

	private int[] savedIds() {
		SharedPreferences p = ctx.getSharedPreferences(PREFIX + "widget_ids_sharedpref", 0);
		// The count sits under the base key and each id under the base key plus its index; a
		// missing id reads as -1 and a missing count gives an empty array.
		int[] ids = new int[p.getInt(PREFIX + "widget_ids_key", 0)];
		for (int i = 0; i < ids.length; i++) ids[i] = p.getInt(PREFIX + "widget_ids_key" + i, -1);
		return ids;
	}

	private boolean started(Class<?> service) {
		// Drains the queue of started services until a match, so each call consumes the intents it
		// passes over and a later call sees only newer starts.
		for (Intent i; (i = app.getNextStartedService()) != null; ) {
			if (i.getComponent().getClassName().equals(service.getName())) return true;
		}
		return false;
	}

	private boolean clickStarts(int id, int view, Class<?> service) {
		boolean clicked = widgets.getViewFor(id).findViewById(view).performClick();
		// Idling first lets any start posted by the click reach the queue before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		return clicked && started(service);
	}

	private static void run(Class<? extends Service> service) {
		// Runs create and then a single start command with flags 0 and start id 1.
		Robolectric.buildService(service).create().startCommand(0, 1);
	}

	private static void assertAt(String what, int sura, int aya) {
		// Compared as one 'sura:aya' string, so a failure shows both numbers next to the step
		// name.
		assertEquals(what, sura + ":" + aya, DelayedTaskScheduler.currentSura + ":" + DelayedTaskScheduler.currentAya);
	}

	private static String position(int sura, int aya) {
		// The widget line ends with the English sura name, two spaces and aya/total; for sura 2
		// aya 1 that is englishSuraNames[1], two spaces, then 1/ and ayaCounts[1].
		return PlaybackState.englishSuraNames[sura - 1] + "  " + aya + "/" + DelayedTaskScheduler.ayaCounts[sura - 1];
	}

	@Test
	public void createdWidgetSavesItsIdsAndEachTargetStartsItsService() throws Exception {
		int id = newWidget();
		assertEquals(APP_NAME, text(id));
		// The saved ids, stripped of brackets, must be exactly the new id.
		assertEquals(id + "", Arrays.toString(savedIds()).replaceAll("[\\[\\]]", ""));

		// Statics are cleared with preferences left, so the forced update must work from saved
		// text alone and, with no player, show the play icon.
		TestSupport.reset(); // a new process: only the preferences remain
		saveText("Saved text");
		QuranPlayerAlafasyAppWidgetProvider.forceUpdateWidgets(ctx);
		assertEquals(TITLE + "Saved text", text(id));
		assertEquals(R.drawable.play, art(id));

		int[] targets = {R.id.playback_info_textview, R.id.widget_root_framelayout,
				R.id.previous_sura_button_homescreen_widget, R.id.previous_aya_button_homescreen_widget,
				R.id.play_or_pause_button_homescreen_widget, R.id.next_aya_button_homescreen_widget,
				R.id.next_sura_button_homescreen_widget};
		Class<?>[] services = {WidgetInterfaceService.class, WidgetBodyInterfaceService.class,
				WidgetInterfaceServicePreviousSura.class, WidgetInterfaceServicePreviousAya.class,
				WidgetInterfaceServicePlayPause.class, WidgetInterfaceServiceNextAya.class,
				WidgetInterfaceServiceNextSura.class};
		// Each of the seven clickable views must start its own service; targets and services are
		// paired by index.
		for (int i = 0; i < targets.length; i++) {
			assertTrue(services[i].getSimpleName(), clickStarts(id, targets[i], services[i]));
		}
	}

	@Test
	public void buttonServicesMoveTheRunningPlayerAndTheWidgetFollows() throws Exception {
		int id = newWidget();
		PlayerActivity player = TestSupport.startPlayer();
		List<Class<? extends Service>> steps = Arrays.asList(WidgetInterfaceServiceNextSura.class,
				WidgetInterfaceServiceNextSura.class, WidgetInterfaceServiceNextAya.class,
				WidgetInterfaceServicePreviousSura.class, WidgetInterfaceServicePreviousAya.class);
		// From 1:1, two next suras give 2:1 and 3:1, next aya 3:2, previous sura 2:1, and previous
		// aya from the first aya of sura 2 goes back to 1:7.
		int[][] expected = {{2, 1}, {3, 1}, {3, 2}, {2, 1}, {1, 7}};
		for (int i = 0; i < expected.length; i++) {
			run(steps.get(i));
			assertAt(steps.get(i).getSimpleName(), expected[i][0], expected[i][1]);
			// After every step the widget shows exactly the running player's text.
			assertEquals(TITLE + player.getPlaybackText(), text(id));
			assertTrue(text(id).endsWith(position(expected[i][0], expected[i][1])));
		}

		// A stored file 60 s long is placed at 1:7 so play/pause can start playback; the icon then
		// switches to pause and back to play.
		TestSupport.placeAya(1, 7, 60000);
		run(WidgetInterfaceServicePlayPause.class);
		assertTrue(PlayerActivity.mediaPlayer.isPlaying());
		assertEquals(R.drawable.pause, art(id));
		run(WidgetInterfaceServicePlayPause.class);
		assertFalse(PlayerActivity.mediaPlayer.isPlaying());
		assertEquals(R.drawable.play, art(id));
		assertTrue(text(id).endsWith(position(1, 7)));
	}

	@Test
	public void buttonServiceWithoutPlayerStartsItAndTheMoveIsDoneOnceStarted() throws Exception {
		TestSupport.placeAya(3, 2, 60000);
		List<Class<? extends Service>> services = Arrays.asList(WidgetInterfaceServicePreviousSura.class,
				WidgetInterfaceServicePreviousAya.class, WidgetInterfaceServicePlayPause.class,
				WidgetInterfaceServiceNextAya.class, WidgetInterfaceServiceNextSura.class);
		int[][] expected = {{2, 1}, {3, 1}, {3, 2}, {3, 3}, {4, 1}};
		for (int i = 0; i < expected.length; i++) {
			Class<? extends Service> service = services.get(i);
			// Position reset to 3:2 and preferences cleared each round, so every service starts
			// from the same place.
			DelayedTaskScheduler.currentSura = 3;
			DelayedTaskScheduler.currentAya = 2;
			ctx.getSharedPreferences("PlayerActivity", 0).edit().clear().commit(); // nothing saved: the player keeps 3:2
			run(service);
			// With no player running, the service only starts PlayerActivity in a new task; the
			// position stays 3:2 until that activity is set up.
			Intent start = app.getNextStartedActivity();
			assertEquals(PlayerActivity.class.getName(), start.getComponent().getClassName());
			assertTrue((start.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
			assertAt(service.getSimpleName(), 3, 2);

			ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class, start).setup();
			// Once set up the move is applied: from 3:2, previous sura gives 2:1, previous aya
			// 3:1, next aya 3:3, next sura 4:1, and play/pause stays at 3:2 but plays.
			assertAt(service.getSimpleName(), expected[i][0], expected[i][1]);
			assertEquals(service == WidgetInterfaceServicePlayPause.class, PlayerActivity.mediaPlayer.isPlaying());
			// Destroying the player before the next round keeps one instance at a time.
			player.destroy();
		}
	}

	@Test
	public void textAndBodyServicesStartThePlayerOrBringItToFront() throws Exception {
		for (Class<? extends Service> service : Arrays.asList(WidgetInterfaceService.class, WidgetBodyInterfaceService.class)) {
			run(service);
			Intent start = app.getNextStartedActivity();
			assertEquals(PlayerActivity.class.getName(), start.getComponent().getClassName());
			// Both services set widgetAction to 6 before starting the player; setup then leaves
			// startedFromWidget false and the position at 1:1.
			assertEquals(6, PlayerActivity.widgetAction);

			ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class, start).setup();
			assertAt(service.getSimpleName(), 1, 1);
			assertFalse(PlayerActivity.startedFromWidget);

			// Marking the player minimized makes the same service bring it forward with
			// REORDER_TO_FRONT, after which minimized reads false.
			PlayerActivity.minimized = true;
			run(service);
			Intent front = app.getNextStartedActivity();
			assertEquals(PlayerActivity.class.getName(), front.getComponent().getClassName());
			assertTrue((front.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
			assertFalse(PlayerActivity.minimized);
			player.destroy();
		}
	}

	@Test
	public void deletingOneOfTwoWidgetsKeepsTheOther() throws Exception {
		int first = newWidget();
		int second = newWidget();
		assertEquals(2, savedIds().length);

		TestSupport.reset(); // in a new process, as on a phone
		// An id that was never saved is ignored and both ids remain.
		widgets.getAppWidgetProviderFor(first).onDeleted(ctx, new int[]{second + 1}); // an id never saved
		assertEquals(2, savedIds().length);
		widgets.getAppWidgetProviderFor(first).onDeleted(ctx, new int[]{first});
		// Deleting the first leaves only the second, so the forced update below writes text to the
		// second while the first keeps the app name.
		assertEquals(second + "", Arrays.toString(savedIds()).replaceAll("[\\[\\]]", ""));

		saveText("Kept");
		QuranPlayerAlafasyAppWidgetProvider.forceUpdateWidgets(ctx);
		assertEquals(TITLE + "Kept", text(second));
		assertEquals(APP_NAME, text(first));
	}

	@Test
	public void keyguardWidgetStartsTheUpdateService() throws Exception {
		int home = newWidget();
		int lock = newWidget();
		// Creating widgets on the home screen alone does not start the update service.
		assertFalse(started(WidgetInterfaceUpdateService.class));
		Bundle keyguard = new Bundle();
		keyguard.putInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY, AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD);
		AppWidgetManager.getInstance(ctx).updateAppWidgetOptions(lock, keyguard);

		// An update broadcast naming the keyguard widget is what starts the update service.
		ctx.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(new ComponentName(ctx, PROVIDER))
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{lock}));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(started(WidgetInterfaceUpdateService.class));

		// the provider has just updated: the first start skips, the next refreshes every widget
		saveText("Locked");
		run(WidgetInterfaceUpdateService.class);
		assertEquals(APP_NAME, text(lock));
		run(WidgetInterfaceUpdateService.class);
		assertEquals(TITLE + "Locked", text(lock));
		assertEquals(TITLE + "Locked", text(home));
	}

	@Test
	public void configurationChangesRefreshTheWidgetsThreeTimesThreeSecondsAfterTheLast() throws Exception {
		int id = newWidget();
		saveText("t0");
		// Rotating rebuilds the widget view; the configuration broadcast then starts the
		// orientation service, and the saved text and button intents must still be in place.
		widgets.reconstructWidgetViewAsIfPhoneWasRotated(id);
		ctx.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(started(WidgetBodyInterfaceOrientationService.class));
		assertEquals(TITLE + "t0", text(id));
		assertTrue(clickStarts(id, R.id.next_aya_button_homescreen_widget, WidgetInterfaceServiceNextAya.class));

		run(WidgetBodyInterfaceOrientationService.class);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		run(WidgetBodyInterfaceOrientationService.class); // a second change 1 s later cancels the first's refreshes
		saveText("t1");
		// Changes came at 0 s and 1 s, so the first refresh lands at 4 s: nothing at 2999 ms after
		// the second change, t1 at exactly 3000 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2999));
		assertEquals(TITLE + "t0", text(id));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		assertEquals(TITLE + "t1", text(id));
		// Two further refreshes follow at 3 s intervals, at 7 s and 10 s, picking up t2 and t3.
		for (String next : new String[]{"t2", "t3"}) {
			saveText(next);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
			assertEquals(TITLE + next, text(id));
		}
		saveText("t4");
		// After those three refreshes nothing more runs: 30 s later t4 is still not shown.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertEquals(TITLE + "t3", text(id));
	}

	@Test
	public void destroyedPlayerLeavesTheLastPositionWithThePlayIcon() throws Exception {
		int id = newWidget();
		Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
		ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class, launch).setup();
		run(WidgetInterfaceServiceNextSura.class);
		TestSupport.placeAya(2, 1, 60000);
		run(WidgetInterfaceServicePlayPause.class);
		assertEquals(R.drawable.pause, art(id));
		// Taken before destroy, as the text the widget must still show once the player is gone.
		final String last = player.get().getPlaybackText();

		player.destroy();
		assertNull(PlayerActivity.instance);
		assertEquals(TITLE + last, text(id));
		assertTrue(text(id).endsWith(position(2, 1)));
		assertEquals(R.drawable.play, art(id));

		// the position is saved: a later refresh without the player shows it again
		TestSupport.waitFor(() -> last.equals(savedText()));
		QuranPlayerAlafasyAppWidgetProvider.forceUpdateWidgets(ctx);
		assertEquals(TITLE + last, text(id));
		assertEquals(R.drawable.play, art(id));
	}

	// in a new process, the player started from the launcher brings the widget up to date, which then follows it
	@Test
	public void inANewProcessTheWidgetFollowsThePlayerStartedFromTheLauncher() throws Exception {
		int id = newWidget();
		// Reset after creating the widget stands for a new process; starting from the launcher
		// must still bring the widget's text up to date.
		TestSupport.reset();
		PlayerActivity player = TestSupport.startPlayer();
		assertEquals(TITLE + player.getPlaybackText(), text(id));
		run(WidgetInterfaceServiceNextAya.class);
		assertAt("next aya", 1, 2);
		assertEquals(TITLE + player.getPlaybackText(), text(id));
	}

	// the position (sura, aya, qari) the player was left at is where it starts in a new process
	@Test
	public void inANewProcessThePlayerStartsWhereItWasLeft() throws Exception {
		PlayerActivity player = TestSupport.startPlayer();
		shadowOf(player).clickMenuItem(R.id.menu_qari);
		// Choosing item 1 in the qari dialog sets currentQari to 2.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// Four next suras from 1:1 reach 5:1 and two next ayas reach 5:3.
		for (int button : new int[]{R.id.next_sura_button, R.id.next_sura_button, R.id.next_sura_button,
				R.id.next_sura_button, R.id.next_aya_button, R.id.next_aya_button}) {
			player.findViewById(button).performClick();
		}
		TestSupport.reset();
		TestSupport.startPlayer();
		// After a new process the launcher start restores 5:3 and qari 2 from what was saved.
		assertAt("from the launcher", 5, 3);
		assertEquals(2, DelayedTaskScheduler.currentQari);

		TestSupport.reset();
		// Starting through the widget's next-aya service instead restores 5:3 first and then moves
		// on to 5:4.
		run(WidgetInterfaceServiceNextAya.class);
		Robolectric.buildActivity(PlayerActivity.class, app.getNextStartedActivity()).setup();
		assertAt("next aya from the widget", 5, 4);
		assertEquals(2, DelayedTaskScheduler.currentQari);
	}
}
