/*
 * Loads the saved position into DelayedTaskScheduler's static fields, shows the aya text through
 * SuraTextController and plays that aya's stored .qmp file with one MediaPlayer. When an aya ends,
 * the completion listener moves to the next one and keeps playing until the last aya of sura 114.
 * Every move goes through moveTo, which saves the position to preferences, resets the player and
 * refreshes the button and widget. Download choices are gathered in dialogs that write
 * QuranPlayerDownloaderService's static fields and then start the service. The static instance and
 * mediaPlayer are set in onCreate and cleared in onDestroy, and isReady and isPlayerReady test for
 * that window.
 */
package com.gallenex.quran.ergonomic.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.gallenex.quran.ergonomic.player.qurantext.SuraTextController;

import java.io.File;
import java.io.IOException;
import java.util.List;

// The player screen: shows the current aya's text and recites the ayas one after another.
public class PlayerActivity extends Activity {

	public static PlayerActivity instance;
	public static MediaPlayer mediaPlayer;
	public static boolean scrollingEnabled;
	public static int currentScrollIndex;
	/**
	 * True from showOverlay until the download dialog is dismissed or hideOverlay runs.
	 */
	public static boolean overlayShown;
	/**
	 * Read once in onCreate, which then clears it, so each launch runs widgetAction at most once;
	 * widgetAction codes 1 to 5 map to the five navigation buttons.
	 */
	public static boolean startedFromWidget;
	public static int widgetAction;
	/**
	 * False only between onStart and onStop.
	 */
	public static boolean minimized = true;

	public View adsView;
	public ViewGroup outerLayout;

	private TextView textView;
	private ImageButton playPauseButton;
	private SuraTextController suraTextController;
	/**
	 * True once playAya has started the current file; it lets play/pause resume the loaded file
	 * instead of reloading it, and it is cleared on every reset.
	 */
	private boolean prepared;
	private AlertDialog overlay;
	/**
	 * Kept so updateDownloadState can close it as soon as the missing file appears.
	 */
	private AlertDialog missingAyaDialog;

	private static final String[] downloadModes = {"This aya", "Ayas of this sura, from - to", "This sura",
			"Suras, from - to", "The whole Quran", "This aya by every qari", "This sura by every qari",
			"This sura by chosen qaris", "Chosen suras by chosen qaris"};

	/**
	 * Shared by the Stop buttons of the mobile-data and downloads-running dialogs; it stops the
	 * service and then refreshes the menu title.
	 */
	private final DialogInterface.OnClickListener stopDownloadsListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			QuranPlayerDownloaderService.stopDownloads();
			updateDownloadState();
		}
	};

	public static boolean isReady() {
		return instance != null;
	}

	public static boolean isPlayerReady() {
		return isReady() && mediaPlayer != null;
	}

	//----------------------------------------------------------------------------------
	//      PLAYBACK
	//----------------------------------------------------------------------------------
	// the stored file of the current aya, or null while it is missing or still downloading
	private String ayaFile() {
		String path = DelayedTaskScheduler.ayaPath(DelayedTaskScheduler.currentAya);
		if (path == null) {
			return null;
		}
		// Swaps the last four characters, the ".mp3" suffix, for ".qmp", so ".../002255.mp3" is
		// looked for as ".../002255.qmp"; a file beside it ending in ".qmp.incmplt" makes it count
		// as unready.
		String file = path.substring(0, path.length() - 4) + ".qmp";
		if (!new File(file).exists() || new File(file + ".incmplt").exists()) {
			return null;
		}
		return file;
	}

	private void playAya() {
		String file = ayaFile();
		if (file == null) {
			showMissingAya("is not downloaded yet.");
			return;
		}
		try {
			// The player must be reset to idle before a new data source is set; prepare is
			// synchronous and blocks the UI thread while the file loads.
			mediaPlayer.reset();
			mediaPlayer.setDataSource(file);
			mediaPlayer.prepare();
			mediaPlayer.start();
			prepared = true;
		} catch (IOException e) {
			Log.e("PlayerActivity: ", "playAya() " + e.toString());
			showMissingAya("can't be played.");
		}
	}

	private void showMissingAya(String problem) {
		// Builds, for example, "Aya 2:255 by <qari name> is not downloaded yet."; its Download
		// button opens the download panel.
		missingAyaDialog = new AlertDialog.Builder(this).setTitle(R.string.app_name)
				.setMessage("Aya " + DelayedTaskScheduler.currentSura + ":" + DelayedTaskScheduler.currentAya + " by "
						+ DelayedTaskScheduler.qariNames[DelayedTaskScheduler.currentQari - 1] + " " + problem)
				.setPositiveButton("Download", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showOverlay();
					}
				}).setNegativeButton("Close", null).show();
	}

	private void showAya() {
		suraTextController.display(textView, String.valueOf(DelayedTaskScheduler.currentSura), DelayedTaskScheduler.currentAya);
	}

	private void playbackChanged() {
		// The icon follows the player's real state, so it must be called after any start, pause or
		// reset.
		playPauseButton.setImageResource(mediaPlayer.isPlaying() ? R.drawable.pause : R.drawable.play);
		QuranPlayerAlafasyAppWidgetProvider.updatePlayPauseIcon(getPlaybackText());
	}

	// shows the aya and plays it when play is true
	private void moveTo(int sura, int aya, boolean play) {
		DelayedTaskScheduler.currentSura = sura;
		DelayedTaskScheduler.currentAya = aya;
		// apply writes the new position in the background; onCreate reads these keys back.
		getPreferences(MODE_PRIVATE).edit().putInt("sura", sura).putInt("aya", aya)
				.putInt("qari", DelayedTaskScheduler.currentQari).apply();
		// The player is reset before the new aya is shown, so the previous aya's audio never keeps
		// playing under the new text.
		mediaPlayer.reset();
		prepared = false;
		showAya();
		// Callers pass the player's state before the move, so playing goes on across a move and a
		// paused player stays silent.
		if (play) {
			playAya();
		}
		playbackChanged();
	}

	private boolean moveToNextAya(boolean play) {
		int sura = DelayedTaskScheduler.currentSura;
		int aya = DelayedTaskScheduler.currentAya;
		// Example: at 1:7, ayaCounts[0] is 7, so the move goes to 2:1; at the last aya of sura 114
		// nothing moves and false is returned.
		if (aya < DelayedTaskScheduler.ayaCounts[sura - 1]) {
			moveTo(sura, aya + 1, play);
		} else if (sura < 114) {
			moveTo(sura + 1, 1, play);
		} else {
			return false;
		}
		return true;
	}

	public void changeSura() {
		// Restarts at aya 1 of whatever sura is current, and plays only if audio was already
		// playing.
		moveTo(DelayedTaskScheduler.currentSura, 1, mediaPlayer.isPlaying());
	}

	public String getPlaybackText() {
		int sura = DelayedTaskScheduler.currentSura;
		// Two lines, for example "<qari name>" then "2. Al-Baqarah  255/286".
		return DelayedTaskScheduler.qariNames[DelayedTaskScheduler.currentQari - 1] + "\n"
				+ PlaybackState.formatSuraNumber(sura, false, true) + " " + PlaybackState.englishSuraNames[sura - 1]
				+ "  " + DelayedTaskScheduler.currentAya + "/" + DelayedTaskScheduler.ayaCounts[sura - 1];
	}

	//--------------------------------------------------------------------------------
	//     CLICK HANDLERS
	//--------------------------------------------------------------------------------
	public void previousSuraButtonClicked(View v) {
		if (DelayedTaskScheduler.currentSura > 1) {
			moveTo(DelayedTaskScheduler.currentSura - 1, 1, mediaPlayer.isPlaying());
		}
	}

	public void previousAyaButtonClicked(View v) {
		int sura = DelayedTaskScheduler.currentSura;
		int aya = DelayedTaskScheduler.currentAya;
		if (aya > 1) {
			moveTo(sura, aya - 1, mediaPlayer.isPlaying());
		} else if (sura > 1) {
			// At the first aya, this steps back to the last aya of the previous sura: from 3:1 it
			// reads ayaCounts[1] = 286 and goes to 2:286.
			moveTo(sura - 1, DelayedTaskScheduler.ayaCounts[sura - 2], mediaPlayer.isPlaying());
		}
	}

	public void playPauseButtonClicked(View v) {
		// Three cases: pause while playing, resume a file that is already prepared, or load and
		// start the current aya.
		if (mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
		} else if (prepared) {
			mediaPlayer.start();
		} else {
			playAya();
		}
		playbackChanged();
	}

	public void nextAyaButtonClicked(View v) {
		moveToNextAya(mediaPlayer.isPlaying());
	}

	public void nextSuraButtonClicked(View v) {
		if (DelayedTaskScheduler.currentSura < 114) {
			moveTo(DelayedTaskScheduler.currentSura + 1, 1, mediaPlayer.isPlaying());
		}
	}

	public void shareNow() {
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("text/plain");
		share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
		share.putExtra(Intent.EXTRA_TEXT, getString(R.string.app_name)
				+ "\nhttps://play.google.com/store/apps/details?id=" + getPackageName());
		startActivity(Intent.createChooser(share, "Share via"));
	}

	public void bringToFront() {
		Intent intent = new Intent(this, PlayerActivity.class);
		// REORDER_TO_FRONT brings an existing instance of this screen in the task forward rather
		// than stacking a new one on top.
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
	}

	private void chooseQari() {
		new AlertDialog.Builder(this).setTitle("Qari")
				.setSingleChoiceItems(DelayedTaskScheduler.qariNames, DelayedTaskScheduler.currentQari - 1,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								// The list position is 0-based, and qari numbers are 1-based.
								DelayedTaskScheduler.currentQari = which + 1;
								// Moving to the same aya reloads the file for the new qari and
								// saves the new qari in preferences.
								moveTo(DelayedTaskScheduler.currentSura, DelayedTaskScheduler.currentAya, mediaPlayer.isPlaying());
							}
						}).show();
	}

	//--------------------------------------------------------------------------------
	//     DOWNLOADS
	//--------------------------------------------------------------------------------
	// the download panel: the nine download modes of QuranPlayerDownloaderService
	private void showOverlay() {
		// While a download runs, the Stop/Close dialog is shown instead of the mode list.
		if (QuranPlayerDownloaderService.downloading) {
			showDownloadsRunning();
			return;
		}
		overlay = new AlertDialog.Builder(this).setTitle("Download")
				.setItems(downloadModes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Mode numbers are 1-based, in the order of downloadModes.
						chooseDownload(which + 1);
					}
				}).setNegativeButton("Close", null)
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						overlayShown = false;
					}
				}).show();
		overlayShown = true;
	}

	public void hideOverlay() {
		if (overlay != null) {
			overlay.dismiss();
		}
		overlayShown = false;
	}

	private void chooseDownload(final int mode) {
		// Modes 2 and 4 ask for a range, mode 8 for qaris, and mode 9 for suras and then qaris;
		// modes 1, 3, 5, 6 and 7 start at once.
		switch (mode) {
		case 2:
			pickRange("Ayas", DelayedTaskScheduler.ayaCounts[DelayedTaskScheduler.currentSura - 1], mode);
			break;
		case 4:
			pickRange("Suras", 114, mode);
			break;
		case 8:
			pickMany("Qaris", DelayedTaskScheduler.qariNames, QuranPlayerDownloaderService.selectedParts, mode);
			break;
		case 9:
			String[] suras = new String[114];
			for (int i = 0; i < 114; i++) {
				suras[i] = PlaybackState.formatSuraNumber(i + 1, true, true) + " " + PlaybackState.englishSuraNames[i];
			}
			// Mode 0 marks the sura step; pickMany then goes on to the qaris with mode 9.
			pickMany("Suras", suras, QuranPlayerDownloaderService.selectedSuras, 0);
			break;
		default:
			startDownload(mode);
		}
	}

	private void pickRange(String title, int max, final int mode) {
		final NumberPicker from = new NumberPicker(this);
		final NumberPicker to = new NumberPicker(this);
		LinearLayout pickers = new LinearLayout(this);
		for (NumberPicker picker : new NumberPicker[]{from, to}) {
			picker.setMinValue(1);
			picker.setMaxValue(max);
			pickers.addView(picker);
		}
		// "to" starts at max, so the range covers everything unless the user narrows it.
		to.setValue(max);
		new AlertDialog.Builder(this).setTitle(title + ": from - to").setView(pickers)
				.setPositiveButton("Download", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// A reversed range closes the dialog without starting anything.
						if (from.getValue() > to.getValue()) {
							return;
						}
						if (mode == 2) {
							QuranPlayerDownloaderService.rangeStart = from.getValue();
							QuranPlayerDownloaderService.rangeEnd = to.getValue();
						} else {
							QuranPlayerDownloaderService.suraStart = from.getValue();
							QuranPlayerDownloaderService.suraEnd = to.getValue();
						}
						startDownload(mode);
					}
				}).setNegativeButton("Cancel", null).show();
	}

	// fills chosen with the 1-based numbers of the checked items, then starts mode (0: goes on to the qaris of mode 9)
	private void pickMany(String title, String[] items, final List<Integer> chosen, final int mode) {
		// Cleared before the dialog opens, so picks from an earlier dialog never carry over.
		chosen.clear();
		new AlertDialog.Builder(this).setTitle(title)
				.setMultiChoiceItems(items, null, new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						if (isChecked) {
							chosen.add(which + 1);
						} else {
							// Integer.valueOf selects remove(Object), so the number itself is
							// removed; an int argument would remove by index instead.
							chosen.remove(Integer.valueOf(which + 1));
						}
					}
				}).setPositiveButton("Download", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (chosen.isEmpty()) {
							return;
						}
						if (mode == 0) {
							pickMany("Qaris", DelayedTaskScheduler.qariNames, QuranPlayerDownloaderService.selectedQaris, 9);
						} else {
							startDownload(mode);
						}
					}
				}).setNegativeButton("Cancel", null).show();
	}

	private void startDownload(int mode) {
		// The mode is written to the service's static field before the service is started.
		QuranPlayerDownloaderService.downloadMode = mode;
		startService(new Intent(this, QuranPlayerDownloaderService.class));
	}

	public void updateDownloadState() {
		// Rebuilding the menu makes onPrepareOptionsMenu set the download item's title again.
		invalidateOptionsMenu();
		if (missingAyaDialog != null && ayaFile() != null) {
			missingAyaDialog.dismiss();
		}
	}

	public void showMobileDataConfirmation() {
		new AlertDialog.Builder(this).setTitle(R.string.app_name)
				.setMessage("Downloads will use mobile data. Continue?")
				.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						QuranPlayerDownloaderService.mobileDataConfirmed = true;
						QuranPlayerDownloaderService.startNextDownload();
					}
				}).setNegativeButton("Stop", stopDownloadsListener).setCancelable(false).show();
	}

	public void showDownloadsRunning() {
		new AlertDialog.Builder(this).setTitle(R.string.app_name).setMessage("Downloads are running.")
				.setPositiveButton("Stop", stopDownloadsListener).setNegativeButton("Close", null).show();
	}

	public void showDownloadError() {
		new AlertDialog.Builder(this).setTitle(R.string.app_name).setMessage("Downloads stopped on an error.")
				.setPositiveButton("OK", null).show();
	}

	// url ends with <SSS><AAA>.mp3
	public void showSkippedAya(String url) {
		// Takes the six digits before ".mp3": "…/002255.mp3" gives "002255", shown as "Aya
		// 002:255"; the url must be at least 10 characters long.
		String name = url.substring(url.length() - 10, url.length() - 4);
		new AlertDialog.Builder(this).setTitle(R.string.app_name)
				.setMessage("Aya " + name.substring(0, 3) + ":" + name.substring(3) + " could not be downloaded and was skipped.")
				.setPositiveButton("OK", null).show();
	}

	public void onDownloaderNotificationClick() {
		bringToFront();
		if (QuranPlayerDownloaderService.downloading) {
			showDownloadsRunning();
		}
	}

	//--------------------------------------------------------------------------------
	//     MENU
	//--------------------------------------------------------------------------------
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.player_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.findItem(R.id.menu_download).setTitle(QuranPlayerDownloaderService.downloading ? "Stop Downloads" : "Download");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_suras:
			startActivity(new Intent(this, QuranBrowserActivity.class));
			return true;
		case R.id.menu_qari:
			chooseQari();
			return true;
		case R.id.menu_download:
			showOverlay();
			return true;
		case R.id.menu_remove_ads:
			startActivity(new Intent(this, AdRemovalMainActivity.class));
			return true;
		case R.id.menu_about:
			startActivity(new Intent(this, AboutQuranPlayerActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	//----------------------------------------------------------------------------------
	//      LIFECYCLE HANDLERS
	//----------------------------------------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.e("PlayerActivity: ", "onCreate()");
		super.onCreate(savedInstanceState);

		// Set first, so other classes can reach the screen while the rest of setup runs.
		instance = this;
		setContentView(R.layout.player_main);
		getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_blue));

		outerLayout = (ViewGroup) findViewById(R.id.player_outer_layout);
		adsView = findViewById(R.id.ads_scrollview);
		textView = (TextView) findViewById(R.id.qurantext_textview);
		playPauseButton = (ImageButton) findViewById(R.id.play_pause_button);

		// Created before showAya and playbackChanged, which both need a player to exist.
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer player) {
				// after the last aya of the Quran, stop
				if (!moveToNextAya(true)) {
					mediaPlayer.reset();
					prepared = false;
					playbackChanged();
				}
			}
		});
		suraTextController = new SuraTextController(this);

		adsView.setVisibility(AdRemovalPermanentActivity.isPermanentRemovalActive(this) ? View.VISIBLE : View.GONE);

		// starts where the player was left, also in a new process
		SharedPreferences position = getPreferences(MODE_PRIVATE);
		// The saved values fall back to the current statics, so a first run starts at 1:1 with
		// qari 1.
		DelayedTaskScheduler.currentSura = position.getInt("sura", DelayedTaskScheduler.currentSura);
		DelayedTaskScheduler.currentAya = position.getInt("aya", DelayedTaskScheduler.currentAya);
		DelayedTaskScheduler.currentQari = position.getInt("qari", DelayedTaskScheduler.currentQari);
		showAya();
		playbackChanged();
		QuranPlayerAlafasyAppWidgetProvider.forceUpdateWidgets(getApplicationContext());
		startService(new Intent(this, FileRenamerService.class));

		// Runs after the player and views exist, because each action handler uses them.
		if (startedFromWidget) {
			startedFromWidget = false;
			switch (widgetAction) {
			case 1:
				previousSuraButtonClicked(null);
				break;
			case 2:
				previousAyaButtonClicked(null);
				break;
			case 3:
				playPauseButtonClicked(null);
				break;
			case 4:
				nextAyaButtonClicked(null);
				break;
			case 5:
				nextSuraButtonClicked(null);
				break;
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		minimized = false;
	}

	@Override
	public void onStop() {
		// Set before super.onStop, so the flag is already true while the stop completes.
		minimized = true;
		super.onStop();
	}

	@Override
	public void onDestroy() {
		Log.e("PlayerActivity: ", "onDestroy()");
		super.onDestroy();
		// Released and cleared so isPlayerReady turns false; getPlaybackText still works
		// afterwards because it reads only static state.
		mediaPlayer.release();
		mediaPlayer = null;
		instance = null;
		QuranPlayerAlafasyAppWidgetProvider.forceUpdatePlaybackText(getPlaybackText());
	}
}
