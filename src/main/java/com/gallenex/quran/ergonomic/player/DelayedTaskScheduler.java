/*
 * Keeps the app's one shared playback position (sura, aya, qari) in static fields and turns it
 * into audio file names. Each URL and path overload fills its missing arguments from that position
 * and ends in the three-argument suraAyaUrl or suraAyaPath. Those build "<qari
 * folder>/<SSS><AAA>.mp3", and the path form puts the storage root in front of it. It also runs
 * delayed callbacks on the main thread through one shared Handler, and gives list scroll offsets
 * in steps of a fixed dp height.
 */
package com.gallenex.quran.ergonomic.player;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import java.util.Locale;

// The one scheduler of the app and the one playback position (sura, aya, qari),
// with the qari data and the audio host's urls and the storage paths built from them.
public class DelayedTaskScheduler {

	public interface DelayedTaskCallback {
		void onDelayed();
	}

	/**
	 * The position is 1-based and shared by every caller, so setting it here moves all later
	 * default URLs and paths.
	 */
	public static int currentSura = 1;
	public static int currentAya = 1;
	public static int currentQari = 1;

	public static final String[] qariNames = {"Mishary Alafasy", "Abdul Basit (Murattal)",
			"Mahmoud Khalil Al-Husary", "Mohamed Siddiq Al-Minshawi (Murattal)"};
	/**
	 * Indexed by qari - 1 in the same order as qariNames, so qari 1 maps to qariFolders[0].
	 */
	public static final String[] qariFolders = {"Alafasy_128kbps", "Abdul_Basit_Murattal_192kbps",
			"Husary_128kbps", "Minshawy_Murattal_128kbps"};
	public static final int[] qariIds = {1, 2, 3, 4};

	/**
	 * Indexed by sura - 1 and read as the last aya number of that sura, so ayaCounts[0] = 7 means
	 * sura 1 ends at aya 7.
	 */
	public static final int[] ayaCounts = {7, 286, 200, 176, 120, 165, 206, 75, 129, 109, 123, 111, 43, 52,
			99, 128, 111, 110, 98, 135, 112, 78, 118, 64, 77, 227, 93, 88, 69, 60, 34, 30, 73, 54, 45, 83, 182,
			88, 75, 85, 54, 53, 89, 59, 37, 35, 38, 29, 18, 45, 60, 49, 62, 55, 78, 96, 29, 22, 24, 13, 14, 11,
			11, 18, 12, 12, 30, 52, 52, 44, 28, 28, 20, 56, 40, 31, 50, 40, 46, 42, 29, 19, 36, 25, 22, 17, 19,
			26, 30, 20, 15, 21, 11, 8, 8, 19, 5, 8, 8, 11, 11, 8, 3, 9, 5, 4, 7, 3, 6, 3, 5, 4, 5, 6};

	// the shared external storage directory: the QuranEP folder lies in it
	public static String storagePath = Environment.getExternalStorageDirectory().getAbsolutePath();
	/**
	 * Takes the root's value once, at class init; assigning storagePath later does not change
	 * dataRoot.
	 */
	public static String dataRoot = storagePath;

	private static final int adPanelHeightDp = 50;
	/**
	 * Bound to the main looper, so every scheduled callback runs on the UI thread whatever thread
	 * called schedule.
	 */
	private static final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Returns the posted Runnable because cancel needs that same object to remove it before it
	 * fires.
	 */
	public static Runnable schedule(long ms, final DelayedTaskCallback callback) {
		Runnable task = new Runnable() {
			@Override
			public void run() {
				callback.onDelayed();
			}
		};
		handler.postDelayed(task, ms);
		return task;
	}

	public static void cancel(Runnable task) {
		// Removes only tasks still waiting; a task that has already run is not affected.
		handler.removeCallbacks(task);
	}

	public static String qariUrl() {
		return qariUrl(currentQari);
	}

	public static String qariUrl(int qari) {
		return suraAyaUrl(currentSura, currentAya, qari);
	}

	public static String ayaUrl(int aya) {
		return suraAyaUrl(currentSura, aya, currentQari);
	}

	public static String ayaUrl(int aya, int qari) {
		return suraAyaUrl(currentSura, aya, qari);
	}

	public static String suraAyaUrl(int sura, int aya) {
		return suraAyaUrl(sura, aya, currentQari);
	}

	// <qari folder>/<SSS><AAA>.mp3, below the audio host's data folder
	public static String suraAyaUrl(int sura, int aya, int qari) {
		// qari must be 1..4, or the array lookup throws; for example sura 2, aya 255, qari 1 gives
		// qariFolders[0] + "/002255.mp3".
		return qariFolders[qari - 1] + "/" + fileName(sura, aya);
	}

	public static String ayaPath(int aya) {
		return suraAyaPath(currentSura, aya, currentQari);
	}

	public static String ayaPath(int aya, int qari) {
		return suraAyaPath(currentSura, aya, qari);
	}

	public static String suraAyaPath(int sura, int aya) {
		return suraAyaPath(sura, aya, currentQari);
	}

	// <storagePath>/QuranEP/<qari folder>/<SSS><AAA>.mp3, or null while storage can't be used
	public static String suraAyaPath(int sura, int aya, int qari) {
		// Any state other than fully mounted, read-only included, gives null, so each caller must
		// check for null before using the path.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return null;
		}
		return storagePath + "/QuranEP/" + suraAyaUrl(sura, aya, qari);
	}

	public static int scrollOffsetFor(int index) {
		// Offset grows linearly: index 3 gives three times the pixel value Utils.dpToPx returns
		// for 50.
		return index * Utils.dpToPx(adPanelHeightDp);
	}

	private static String fileName(int sura, int aya) {
		// Locale.US keeps the digits ASCII on any device; %03d pads to three, so sura 2, aya 5
		// gives "002005.mp3".
		return String.format(Locale.US, "%03d%03d.mp3", sura, aya);
	}
}
