/*
 * Robolectric tests that walk from the player's options menu through the ad-removal screens, the
 * share and mail choices and the about page. Each next screen is built from the intent the
 * previous one started. The helpers follow and chooserTarget each take the next recorded activity
 * intent, so they must be called in the order the screens start activities. Every test shares one
 * preferences file, named by AdRemovalPermanentActivity, which holds the start counter and the
 * permanent-removal flag; setUp seeds the counter so the player shows its ads strip from the first
 * start.
 */
package com.gallenex.quran.ergonomic.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

// Ad removal, share and about, reached from the player's menu.
@RunWith(RobolectricTestRunner.class)
public class AdRemovalTest {

	/**
	 * The app's own preferences file: setUp seeds it and removalStored reads the flag from it.
	 */
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		// Uses the file name the app itself reads; mode 0 is MODE_PRIVATE.
		prefs = TestSupport.context().getSharedPreferences(AdRemovalPermanentActivity.getSharedPrefName(), 0);
		// past the three starts without ads
		prefs.edit().putInt("com.gallenex.quran.ergonomic.playerenable_count_key", 4).commit();
	}

	/**
	 * Takes the next activity intent Robolectric recorded, checks that it targets expected, then
	 * builds that activity with the same intent through setup (create, start, resume, visible).
	 * With no intent recorded, started is null and the test fails with a NullPointerException
	 * rather than at the assertion.
	 */
	private static <T extends Activity> T follow(Activity from, Class<T> expected) {
		Intent started = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(expected, started).setup().get();
	}

	/**
	 * Share and mail go through a chooser. This checks the wrapper's action and returns the intent
	 * packed in its EXTRA_INTENT, which carries the recipients, type and text.
	 */
	private static Intent chooserTarget(Activity from) {
		Intent chooser = shadowOf(from).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return (Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	private AdRemovalMainActivity openAdRemoval(PlayerActivity player) {
		shadowOf(player).clickMenuItem(R.id.menu_remove_ads);
		return follow(player, AdRemovalMainActivity.class);
	}

	/**
	 * True only when the key holds false. An absent key reads as the default true, meaning no
	 * permanent removal has been stored.
	 */
	private boolean removalStored() {
		return !prefs.getBoolean("com.gallenex.quran.ergonomic.playerpermanentremoval_key", true);
	}

	/**
	 * A temporary removal hides the strip on the running player but stores nothing, so a fresh
	 * player start shows it again.
	 */
	@Test
	public void temporaryRemovalHidesTheAdsStripUntilTheNextStart() throws Exception {
		PlayerActivity player = TestSupport.startPlayer();
		assertEquals(View.VISIBLE, player.adsView.getVisibility());

		AdRemovalMainActivity removal = openAdRemoval(player);
		// Without the permanent choice clicked first, Proceed opens the temporary screen; the next
		// test shows it opening the permanent one after that choice.
		TestSupport.click(removal, "Proceed");
		follow(removal, AdRemovalTemporaryActivity.class);
		assertEquals(View.GONE, player.adsView.getVisibility());

		assertEquals(View.VISIBLE, TestSupport.startPlayer().adsView.getVisibility());
	}

	@Test
	public void permanentRemovalHoldsAtTheNextStartAndRestoreBringsAdsBack() throws Exception {
		PlayerActivity player = TestSupport.startPlayer();
		AdRemovalMainActivity removal = openAdRemoval(player);
		TestSupport.click(removal, "Permanent (by supporting the Quran Multi Player)");
		// Choosing permanent first asks for support. The negative button declines that request,
		// yet Proceed still leads to the permanent screen.
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Please support"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

		TestSupport.click(removal, "Proceed");
		AdRemovalPermanentActivity permanent = follow(removal, AdRemovalPermanentActivity.class);
		assertEquals(View.GONE, player.adsView.getVisibility());
		// The stored flag is awaited before a new player start, which must then stay without ads.
		TestSupport.waitFor(() -> removalStored());
		assertEquals(View.GONE, TestSupport.startPlayer().adsView.getVisibility());

		TestSupport.click(permanent, "Restore Ads");
		// The cleared flag and a toast are awaited together, so the prefix check below never reads
		// a null toast.
		TestSupport.waitFor(() -> !removalStored() && ShadowToast.getTextOfLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Ads have been restored"));
		assertEquals(View.VISIBLE, TestSupport.startPlayer().adsView.getVisibility());
	}

	@Test
	public void supportChoicesLeadToDonateShareAndMail() throws Exception {
		PlayerActivity player = TestSupport.startPlayer();
		AdRemovalMainActivity removal = openAdRemoval(player);
		TestSupport.click(removal, "Permanent (by supporting the Quran Multi Player)");
		// The positive answer to the support request leads to the donate screen once the main
		// looper runs what the click posted.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		follow(removal, DonateMain.class);

		TestSupport.click(removal, "Email Now");
		Intent mail = chooserTarget(removal);
		assertEquals("contact@mailbox.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		TestSupport.click(removal, "Share Now");
		ShareNowActivity share = follow(removal, ShareNowActivity.class);
		TestSupport.click(share, "Share Now");
		// The chooser started by the share screen's button is read here through the player's
		// shadow.
		Intent shared = chooserTarget(player);
		assertEquals("text/plain", shared.getType());
		// The shared text must contain the app's package id as a query parameter.
		assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains("id=com.gallenex.quran.ergonomic.player"));

		// Cancel finishes the removal screen itself.
		TestSupport.click(removal, "Cancel");
		assertTrue(removal.isFinishing());
	}

	@Test
	public void aboutShowsItsFiveLinksAndOpensTheBrowser() throws Exception {
		PlayerActivity player = TestSupport.startPlayer();
		shadowOf(player).clickMenuItem(R.id.menu_about);
		AboutQuranPlayerActivity about = follow(player, AboutQuranPlayerActivity.class);

		// Each of the five about texts must hold exactly one link span.
		for (int id : new int[]{R.id.link_aboutdeveloper_cdata, R.id.link_aboutquranaudio_cdata,
				R.id.link_aboutqurantext_cdata, R.id.link_aboutquranfonts_cdata, R.id.link_aboutothertools_cdata}) {
			Spanned link = (Spanned) ((TextView) about.findViewById(id)).getText();
			assertEquals(1, link.getSpans(0, link.length(), URLSpan.class).length);
		}
		// Clicking a link's visible text must start an intent whose data is that link's address.
		TestSupport.click(about, "Sheikh Mishary Rashid Alafasy");
		assertEquals("http://www.alafasy.me", shadowOf(about).getNextStartedActivity().getDataString());
		TestSupport.click(about, "Quran Multi Player - About the Developer");
		Intent browse = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		// For the developer link, only the view action and a non-empty address are checked.
		assertFalse(browse.getDataString().isEmpty());
	}

	// each of the five links opens its url. Robolectric's legacy graphics measure a styled run as one block,
	// so a touch can't be placed inside a line: the link is reached with the D-pad, through the same movement method
	@Test
	public void eachAboutLinkOpensItsUrl() throws Exception {
		PlayerActivity player = TestSupport.startPlayer();
		shadowOf(player).clickMenuItem(R.id.menu_about);
		AboutQuranPlayerActivity about = follow(player, AboutQuranPlayerActivity.class);
		for (int id : new int[]{R.id.link_aboutdeveloper_cdata, R.id.link_aboutquranaudio_cdata,
				R.id.link_aboutqurantext_cdata, R.id.link_aboutquranfonts_cdata, R.id.link_aboutothertools_cdata}) {
			TextView view = (TextView) about.findViewById(id);
			// DPAD_DOWN moves the selection onto the view's single link, and DPAD_CENTER then
			// activates it, starting the browser intent.
			for (int key : new int[]{KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER}) {
				view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
			}
			Spanned text = (Spanned) view.getText();
			String url = text.getSpans(0, text.length(), URLSpan.class)[0].getURL();
			Intent browse = shadowOf(about).getNextStartedActivity();
			// Action and address are joined into one string so that a mismatch shows both. With no
			// intent started, the actual side is null and the assertion fails instead of throwing.
			assertEquals(Intent.ACTION_VIEW + " " + url, browse == null ? null : browse.getAction() + " " + browse.getDataString());
		}
	}
}
