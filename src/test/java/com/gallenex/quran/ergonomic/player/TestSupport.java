package com.gallenex.quran.ergonomic.player;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

// Shared by the tests: the app's statics outlive a test in Robolectric's sandbox, so each test starts from reset().
public class TestSupport {

	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	static void reset() throws Exception {
		// the aya text's AsyncTask runs inline: a late result would reach the next test's main looper
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Storage must read as mounted before its path is taken below.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		DelayedTaskScheduler.storagePath = Environment.getExternalStorageDirectory().getAbsolutePath();
		// dataRoot and storagePath both point at external storage, so files placed by placeAya are
		// where the player looks.
		DelayedTaskScheduler.dataRoot = DelayedTaskScheduler.storagePath;
		DelayedTaskScheduler.currentSura = 1;
		DelayedTaskScheduler.currentAya = 1;
		DelayedTaskScheduler.currentQari = 1;
		PlayerActivity.instance = null;
		PlayerActivity.startedFromWidget = false;
		PlayerActivity.widgetAction = 0;
		WidgetInterfaceUpdateService.skipNextUpdate = false;
		PlayerActivity.overlayShown = false;
		QuranPlayerDownloaderService.downloading = false;
		// These fields are set by reflection. A renamed field makes every test fail here with
		// NoSuchFieldException.
		for (String name : new String[]{"instance", "appContext", "appWidgetIds", "appWidgetManager"}) {
			setStatic(QuranPlayerAlafasyAppWidgetProvider.class, name, null);
		}
		for (String name : new String[]{"screenOnRegistered", "configReceiverRegistered", "forcedUpdate"}) {
			setStatic(QuranPlayerAlafasyAppWidgetProvider.class, name, false);
		}
	}

	/**
	 * Static fields only: the null target would fail on an instance field.
	 */
	static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	// runs the main looper until the condition holds: background threads and AsyncTasks post to it
	static void waitFor(Callable<Boolean> condition) throws Exception {
		// Up to 2000 rounds of 10 ms, about 20 seconds. Here the looper runs before each sleep.
		for (int i = 0; i < 2000 && !condition.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(condition.call());
	}

	// starts the app as the launcher does: the MAIN/LAUNCHER activity of the manifest
	static PlayerActivity startPlayer() throws Exception {
		Intent launch = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		return (PlayerActivity) Robolectric.buildActivity(launcher, launch).setup().get();
	}

	// stores an aya's file as the downloader does and lets the media player know its length
	static File placeAya(int sura, int aya, int durationMs) throws Exception {
		File file = storedAya(sura, aya, DelayedTaskScheduler.currentQari);
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		// The content does not matter. The length the player reports comes from addMediaInfo, with
		// no preparation delay.
		out.write(new byte[]{1, 2, 3});
		out.close();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()),
				new ShadowMediaPlayer.MediaInfo(durationMs, 0));
		return file;
	}

	static File storedAya(int sura, int aya, int qari) {
		// Stored files use ".qmp" where the path has ".mp3". Every occurrence is replaced.
		return new File(DelayedTaskScheduler.suraAyaPath(sura, aya, qari).replace(".mp3", ".qmp"));
	}

	// clicks the view showing this text or content description, as a user taps it
	static void click(Activity activity, String label) {
		assertTrue(label, clickIn(activity.getWindow().getDecorView(), label));
	}

	private static boolean clickIn(View view, String label) {
		// A view with no content description is compared as the string "null". The first match in
		// depth-first order is clicked.
		if (label.equals(String.valueOf(view.getContentDescription()))
				|| view instanceof TextView && label.equals(((TextView) view).getText().toString())) {
			// If the matched view's click returns false, the search goes on among its siblings.
			return view.performClick();
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (clickIn(((ViewGroup) view).getChildAt(i), label)) {
					return true;
				}
			}
		}
		return false;
	}
}
