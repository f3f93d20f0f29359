/*
 * Robolectric tests of the player as a user drives it. They cover playing stored ayas and moving
 * on at completion, the dialog for an aya not yet downloaded, the sura list, moves across sura
 * ends and the ends of the Quran, the qari choice, the ads strip's scrolling, and the start count
 * from which ads show. The current sura, aya and qari live in DelayedTaskScheduler's statics,
 * which tests set directly through at() and check through assertAt().
 */
package com.gallenex.quran.ergonomic.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

	/**
	 * Expected last line of the text shown at 2:1, checked after a newline in the sura list test.
	 */
	private static final String SURA_2_AYA_1 = "\u0627\u0644\u0653\u0645\u0653";

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
	}

	/**
	 * Moves the position by writing the statics directly, without using the player's buttons.
	 */
	private static void at(int sura, int aya) {
		DelayedTaskScheduler.currentSura = sura;
		DelayedTaskScheduler.currentAya = aya;
	}

	/**
	 * Compares sura and aya as one string so that a failure shows both.
	 */
	private static void assertAt(int sura, int aya) {
		assertEquals(sura + ":" + aya, DelayedTaskScheduler.currentSura + ":" + DelayedTaskScheduler.currentAya);
	}

	/**
	 * Play and pause are told apart by the resource the button's drawable was created from.
	 */
	private static int artOf(PlayerActivity player) {
		ImageButton button = (ImageButton) player.findViewById(R.id.play_pause_button);
		return shadowOf(button.getDrawable()).getCreatedFromResId();
	}

	private static String latestMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void playRecitesTheStoredAyaAndGoesOnToTheNextAtCompletion() throws Exception {
		// Two stored ayas of sura 108, each placed with 1000 as its third argument, which the 1100
		// ms idle below goes past.
		TestSupport.placeAya(108, 1, 1000);
		TestSupport.placeAya(108, 2, 1000);
		at(108, 1);
		PlayerActivity player = TestSupport.startPlayer();

		player.findViewById(R.id.play_pause_button).performClick();
		assertTrue(PlayerActivity.mediaPlayer.isPlaying());
		assertEquals(R.drawable.pause, artOf(player));

		// 1100 ms passes the end of 108:1, so completion moves to 108:2 and playback goes on.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertAt(108, 2);
		assertTrue(PlayerActivity.mediaPlayer.isPlaying());
		final TextView text = (TextView) player.findViewById(R.id.qurantext_textview);
		TestSupport.waitFor(() -> text.getText().toString().startsWith("\u0641\u064e\u0635\u064e\u0644\u0651\u0650"));
		// The playback text shows the sura and the position, aya 2 of its 3.
		assertTrue(player.getPlaybackText().contains("108. Al-Kawthar  2/3"));

		player.findViewById(R.id.play_pause_button).performClick();
		assertFalse(PlayerActivity.mediaPlayer.isPlaying());
		assertEquals(R.drawable.play, artOf(player));
	}

	@Test
	public void aMissingOrUnfinishedAyaIsSaidAndOffersTheDownloadPanel() throws Exception {
		PlayerActivity player = TestSupport.startPlayer();

		player.findViewById(R.id.play_pause_button).performClick();
		assertFalse(PlayerActivity.mediaPlayer.isPlaying());
		assertTrue(latestMessage().contains("1:1 by Mishary Alafasy is not downloaded yet"));
		// The positive answer shows the download panel as an overlay; hideOverlay clears it before
		// the next check.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(PlayerActivity.overlayShown);
		player.hideOverlay();

		File stored = TestSupport.placeAya(1, 1, 1000);
		// A placed file that still has its .incmplt marker counts as not downloaded.
		new File(stored.getPath() + ".incmplt").createNewFile();
		player.findViewById(R.id.play_pause_button).performClick();
		assertFalse(PlayerActivity.mediaPlayer.isPlaying());
		assertTrue(latestMessage().contains("not downloaded yet"));
	}

	@Test
	public void suraListShows114SurasAndATapMovesThePlayerThere() throws Exception {
		PlayerActivity player = TestSupport.startPlayer();
		shadowOf(player).clickMenuItem(R.id.menu_suras);
		Intent started = shadowOf(player).getNextStartedActivity();
		QuranBrowserActivity list = Robolectric.buildActivity(QuranBrowserActivity.class, started).setup().get();

		ListView rows = list.getListView();
		// Row 1 is sura 2, and its number is shown as three digits and a dot.
		assertEquals(114, rows.getAdapter().getCount());
		shadowOf(rows).populateItems();
		TextView english = (TextView) rows.getChildAt(1).findViewById(R.id.english_adapter_textview);
		TextView number = (TextView) rows.getChildAt(1).findViewById(R.id.suranumber_adapter_textview);
		assertEquals("Al-Baqarah", english.getText().toString());
		assertEquals("002.", number.getText().toString());

		// A tap closes the list and sets 2:1. The text then ends with a newline and the aya, and
		// its first character carries a RelativeSizeSpan.
		shadowOf(rows).performItemClick(1);
		assertTrue(list.isFinishing());
		assertAt(2, 1);
		final TextView text = (TextView) player.findViewById(R.id.qurantext_textview);
		TestSupport.waitFor(() -> text.getText().toString().endsWith("\n" + SURA_2_AYA_1));
		Spanned shown = (Spanned) text.getText();
		assertEquals(1, shown.getSpans(0, 1, RelativeSizeSpan.class).length);

		// sura 9 opens without the basmala
		shadowOf(rows).performItemClick(8);
		assertAt(9, 1);
		TestSupport.waitFor(() -> text.getText().length() > 0 && !text.getText().toString().contains("\n"));
	}

	@Test
	public void movesStayWithinTheQuranAndCrossSuraEnds() throws Exception {
		PlayerActivity player = TestSupport.startPlayer();

		// At 1:1 both backward moves leave the position unchanged.
		player.previousAyaButtonClicked(null);
		player.previousSuraButtonClicked(null);
		assertAt(1, 1);

		// From 1:7 the next aya crosses into 2:1 and the previous aya crosses back. A next sura
		// opens at aya 1, so two next-sura moves from 1:7 reach 3:1.
		at(1, 7);
		player.nextAyaButtonClicked(null);
		assertAt(2, 1);
		player.previousAyaButtonClicked(null);
		assertAt(1, 7);
		player.nextSuraButtonClicked(null);
		player.nextSuraButtonClicked(null);
		assertAt(3, 1);
		player.previousSuraButtonClicked(null);
		assertAt(2, 1);

		// At 114:6 neither forward move changes the position.
		at(114, 6);
		player.nextSuraButtonClicked(null);
		player.nextAyaButtonClicked(null);
		assertAt(114, 6);

		// the last aya of the Quran ends the recitation
		TestSupport.placeAya(114, 6, 500);
		player.playPauseButtonClicked(null);
		// 600 ms passes the 500 placed for the last aya; playback stops there, and the button
		// shows play again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertAt(114, 6);
		assertFalse(PlayerActivity.mediaPlayer.isPlaying());
		assertEquals(R.drawable.play, artOf(player));
	}

	@Test
	public void theQariChoiceSwitchesTheRecitation() throws Exception {
		PlayerActivity player = TestSupport.startPlayer();
		shadowOf(player).clickMenuItem(R.id.menu_qari);
		// List position 2 selects qari 3, since currentQari counts from 1.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 2, 2);

		assertEquals(3, DelayedTaskScheduler.currentQari);
		// The playback text starts with the chosen qari's name, followed by the sura and the
		// position.
		assertTrue(player.getPlaybackText().startsWith("Mahmoud Khalil Al-Husary\n1. Al-Fatihah  1/7"));
		player.playPauseButtonClicked(null);
		// The not-downloaded message now names the chosen qari.
		assertTrue(latestMessage().contains("by Mahmoud Khalil Al-Husary is not downloaded yet"));
	}

	// the ads strip goes back to its ad after every scroll the player doesn't allow, not only the first
	@Test
	public void theAdsStripUndoesEveryScroll() {
		// A 500-tall child inside a 50-tall strip leaves room to scroll, so a scroll that stuck
		// would show as scrollY 30.
		AdsScrollView strip = new AdsScrollView(TestSupport.context());
		View ads = new View(TestSupport.context());
		ads.setMinimumHeight(500);
		strip.addView(ads);
		strip.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.EXACTLY));
		strip.layout(0, 0, 100, 50);
		for (int scroll = 1; scroll <= 2; scroll++) {
			strip.scrollTo(0, 30);
			assertEquals("scroll " + scroll, 0, strip.getScrollY());
		}
	}

	@Test
	public void adsShowFromTheFourthStart() throws Exception {
		// After each start the stored count is start + 1. A first start reads the default 1 and
		// stores 2, so the fourth start is the one that finds 4. Each start waits for its write
		// before the next begins; the fourth needs no wait, since count 5 passes the check at
		// once.
		for (int start = 1; start <= 4; start++) {
			PlayerActivity player = TestSupport.startPlayer();
			assertEquals(start == 4, player.adsView.isShown());
			final int count = start + 1;
			TestSupport.waitFor(() -> count > 4 || TestSupport.context()
					.getSharedPreferences(AdRemovalPermanentActivity.getSharedPrefName(), 0)
					.getInt("com.gallenex.quran.ergonomic.playerenable_count_key", 1) == count);
		}
	}
}
